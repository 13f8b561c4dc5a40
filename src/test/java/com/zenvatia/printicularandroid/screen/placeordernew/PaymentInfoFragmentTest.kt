/*
 * Hosts the payment info fragment inside PlaceOrderNewActivity under Robolectric and checks the
 * card entry form, the remember-card switch, the saved-card display and the payment type choice.
 * PaymentInfoState is a shared object, so resetState puts its fields back before every test;
 * without that, a choice made in one test would leak into the next. Saved card data sits in a
 * shared preferences file, with customer ids under "StripeCustomerId:" followed by the print
 * service id and the last four digits under a single key. The print service id is set to "7", so
 * only the entry with that suffix belongs to the current service.
 */
package com.zenvatia.printicularandroid.screen.placeordernew

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.model.jsonapi.PrintService
import com.stripe.android.PaymentConfiguration
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.FragmentCreditCardInfoBinding
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu

/** The payment info fragment as the place-order screen hosts it. */
@RunWith(RobolectricTestRunner::class)
class PaymentInfoFragmentTest {

    /**
     * Set by showFragment and replaced by nothing else; binding() needs it, so showFragment must
     * run first in each test.
     */
    private lateinit var controller: ActivityController<PlaceOrderNewActivity>
    /**
     * Lazy, so the preferences file is opened only when a test first touches it.
     */
    private val prefs by lazy {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
    }

    @Before
    fun resetState() {
        PaymentInfoState.paymentType = PaymentInfoState.PaymentType.STRIPE
        PaymentInfoState.useSimplyBlu = false
        PaymentInfoState.useGooglePay = false
        PaymentInfoState.card = null
        PaymentInfoState.customerId = null
        // This id picks which "StripeCustomerId:" key the fragment reads and deletes.
        PrinticularApplication.printicularOrder.printService = PrintService().apply { id = "7" }
    }

    /**
     * setup() runs the activity through create, start and resume; idling the main looper then lets
     * posted main-thread work run before the views are read.
     */
    private fun showFragment(): FragmentCreditCardInfoBinding {
        controller = Robolectric.buildActivity(PlaceOrderNewActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return binding()
    }

    /**
     * The fragment is looked up again on every call, so after recreate the binding points at the
     * new fragment's view rather than the destroyed one.
     */
    private fun binding() =
        FragmentCreditCardInfoBinding.bind(controller.get().supportFragmentManager.findFragmentById(R.id.payment_info_container)!!.requireView())

    @Test
    fun showsTheCardEntryFormAndHidesGooglePayWhenNotReady() {
        val b = showFragment()
        assertEquals(View.VISIBLE, b.cardInputWidget.visibility)
        assertEquals(View.VISIBLE, b.switchRememberCard.visibility)
        assertEquals(View.GONE, b.tvMaskedCardNumber.visibility)
        assertEquals(View.GONE, b.ivRemoveCard.visibility)
        // The wallet answers "not ready to pay": the payment type button goes and stays hidden.
        assertEquals(View.GONE, b.btnPaymentOptionContent.visibility)
        assertFalse(PaymentInfoState.useGooglePay)
        assertEquals(PaymentInfoState.PaymentType.STRIPE, PaymentInfoState.paymentType)
    }

    @Test
    fun rememberCardStoresTheLastFourDigitsAndSwitchingItOffDeletesTheSavedCard() {
        // Two customer ids are saved so the test can show that only this print service's entry is
        // deleted.
        prefs.edit().putString("StripeCustomerId:7", "cus_7").putString("StripeCustomerId:8", "cus_8").commit()
        val b = showFragment()
        b.cardInputWidget.setCardNumber("4242424242424242")
        b.cardInputWidget.setExpiryDate(12, 2040)
        b.cardInputWidget.setCvcCode("123")
        // Idling lets the card widget's listeners run before the validated card is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(PaymentInfoState.card)
        // The screen set up Stripe, which the card widget reads as a card is typed.
        assertEquals(controller.get().getString(R.string.stripe_publishable_key), PaymentConfiguration.getInstance(controller.get()).publishableKey)

        // Setting isChecked directly fires the switch's change listener, just as a tap would.
        b.switchRememberCard.isChecked = true
        assertEquals("4242", prefs.getString("Last4Digits", null))

        b.switchRememberCard.isChecked = false
        assertNull(prefs.getString("Last4Digits", null))
        assertNull(prefs.getString("StripeCustomerId:7", null))
        assertEquals("cus_8", prefs.getString("StripeCustomerId:8", null))

        // Editing a field drops the validated card until the entry is complete again.
        b.cardInputWidget.setCvcCode("12")
        assertNull(PaymentInfoState.card)
    }

    @Test
    fun aSavedCardWithACustomerIdShowsThePreFilledFormAndRemoveRestoresEntry() {
        // Last four digits plus a customer id for print service 7 make a saved card for this
        // screen.
        prefs.edit().putString("Last4Digits", "4242").putString("StripeCustomerId:7", "cus_7").commit()
        val b = showFragment()
        assertEquals(View.VISIBLE, b.tvMaskedCardNumber.visibility)
        assertEquals(controller.get().getString(R.string.credit_card_placeholder, "4242"), b.tvMaskedCardNumber.text.toString())
        assertEquals(View.GONE, b.cardInputWidget.visibility)
        assertEquals(View.GONE, b.switchRememberCard.visibility)

        b.ivRemoveCard.performClick()
        // Idling lets the removal's posted work finish before the preferences and views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(prefs.getString("StripeCustomerId:7", null))
        assertNull(prefs.getString("Last4Digits", null))
        assertEquals(View.GONE, b.tvMaskedCardNumber.visibility)
        assertEquals(View.VISIBLE, b.cardInputWidget.visibility)
        assertEquals(View.VISIBLE, b.switchRememberCard.visibility)
    }

    @Test
    fun savedDigitsWithoutACustomerIdForThisPrintServiceShowTheEntryForm() {
        // The digits exist, but the customer id belongs to service 8, so for service 7 there is no
        // saved card to show.
        prefs.edit().putString("Last4Digits", "4242").putString("StripeCustomerId:8", "cus_8").commit()
        val b = showFragment()
        assertEquals(View.GONE, b.tvMaskedCardNumber.visibility)
        assertEquals(View.VISIBLE, b.cardInputWidget.visibility)
    }

    @Test
    fun thePaymentTypeChoiceSurvivesRecreation() {
        showFragment().btnPaymentOptionContent.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly, as if the Google Pay item had been
        // tapped.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.payment_option_google_pay))

        // Recreation builds a new fragment; the choice survives only because it lives in the
        // shared PaymentInfoState.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val b = binding()
        assertEquals(PaymentInfoState.PaymentType.GOOGLE_PAY, PaymentInfoState.paymentType)
        assertEquals("", b.btnPaymentOptionContent.text.toString())
        assertEquals(View.GONE, b.cardInputWidget.visibility)
        assertEquals(View.GONE, b.switchRememberCard.visibility)
    }
}
