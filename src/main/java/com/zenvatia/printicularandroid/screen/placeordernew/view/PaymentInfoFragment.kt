/*
 * Shows the payment step of placing an order: a button that switches between Google Pay and credit
 * card, a Stripe card entry widget, and a row for a saved card. Choices, the validated card and
 * the payments client are written into the shared PaymentInfoState rather than kept in the
 * fragment. onCreateView builds the presenter before the views because view setup already calls
 * into it. Saved card details are read and removed through the presenter using one
 * SharedPreferences file. Google Pay availability is checked asynchronously, and the answer shows
 * or hides the option button.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.stripe.android.view.CardInputListener
import com.stripe.android.view.CardInputWidget
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.FragmentCreditCardInfoBinding
import com.zenvatia.printicularandroid.screen.BaseActivity
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState
import com.zenvatia.printicularandroid.screen.placeordernew.presenter.PaymentInfoPresenter

class PaymentInfoFragment : BaseFragment(), PlaceOrderNewContract.PaymentInfoView {
    override var orderChangingEventOccurredListener: ((orderShouldBeRefreshed: Boolean) -> Unit)? = null

    private lateinit var binding: FragmentCreditCardInfoBinding
    private lateinit var presenter: PlaceOrderNewContract.PaymentInfoPresenter

    private lateinit var paymentOptionHeaderTextView: TextView
    /**
     * Declared internal rather than private, like the two select functions below, so code in the
     * same module outside this class can reach it.
     */
    internal lateinit var paymentOptionButton: Button
    /**
     * Loaded in initView before either select function runs, because both place it at the right
     * end of the option button; a null here just leaves the arrow off.
     */
    private var dropDownMenuIcon: Drawable? = null
    private lateinit var cardInputWidget: CardInputWidget
    private lateinit var rememberCardTextView: TextView
    private lateinit var rememberCardSwitch: SwitchCompat
    private lateinit var savedCardTextView: TextView
    private lateinit var cardIconImageView: ImageView
    private lateinit var removeCardButton: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        binding = FragmentCreditCardInfoBinding.inflate(inflater, container, false)

        // Must come before initView, which can reach showCardFormAndRestoreSavedDetails; an unset
        // lateinit presenter would throw UninitializedPropertyAccessException.
        initPresenter()
        initView()

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Paired with unsubscribe in onPause, so the presenter holds this view only while the
        // fragment is resumed.
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun initView() {
        paymentOptionHeaderTextView = binding.tvPaymentOptionHeader
        paymentOptionButton = binding.btnPaymentOptionContent
        cardInputWidget = binding.cardInputWidget
        rememberCardTextView = binding.tvRememberCard
        rememberCardSwitch = binding.switchRememberCard
        // The listener ignores its arguments; toggleRememberCard reads the switch state itself.
        rememberCardSwitch.setOnCheckedChangeListener { _, _ -> toggleRememberCard() }
        cardIconImageView = binding.ivSavedCardIcon
        savedCardTextView = binding.tvMaskedCardNumber
        removeCardButton = binding.ivRemoveCard
        removeCardButton.setOnClickListener {
            // Deletion runs before the restore step so that the restore reads preferences after
            // the delete and can fall back to the entry form.
            onDeleteSavedCard()
            resolveShowHidePayWithGoogle()
            showCardFormAndRestoreSavedDetails()
        }

        // With the postal code off and not required, cardParams can become non-null from number,
        // expiry and CVC alone.
        cardInputWidget.postalCodeEnabled = false
        cardInputWidget.postalCodeRequired = false
        cardInputWidget.setCardInputListener(cardInputListener)
        // One watcher instance serves all three fields.
        val cardTextWatcher = CardTextWatcher()
        cardInputWidget.setCardNumberTextWatcher(cardTextWatcher)
        cardInputWidget.setExpiryDateTextWatcher(cardTextWatcher)
        cardInputWidget.setCvcNumberTextWatcher(cardTextWatcher)

        resolveShowHidePayWithGoogle()

        dropDownMenuIcon = ContextCompat.getDrawable(context!!, R.drawable.ic_menu_down)

        // The previous choice survives in PaymentInfoState, so a recreated view reopens on the
        // same payment type.
        if (PaymentInfoState.paymentType == PaymentInfoState.PaymentType.GOOGLE_PAY) {
            selectPaymentGooglePay()
        } else {
            selectPaymentCreditCard()
        }
        paymentOptionButton.setOnClickListener(PaymentOptionClickListener(this@PaymentInfoFragment))
    }

    internal fun selectPaymentGooglePay() {
        paymentOptionButton.text = null
        val googlePayImageIcon = ContextCompat.getDrawable(context!!, R.drawable.ic_googlepay_acceptancemark)
        // Text is cleared so only the Google Pay mark shows on the left, with the drop-down arrow
        // on the right.
        paymentOptionButton.setCompoundDrawablesWithIntrinsicBounds(googlePayImageIcon, null, dropDownMenuIcon, null)
        PaymentInfoState.paymentType = PaymentInfoState.PaymentType.GOOGLE_PAY
        hideCardForm()
    }

    internal fun selectPaymentCreditCard() {
        paymentOptionButton.setText(R.string.payment_option_credit_card)
        paymentOptionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownMenuIcon, null)
        // Credit card maps to one of two types: SIMPLY_BLU when useSimplyBlu is set, otherwise
        // STRIPE.
        PaymentInfoState.paymentType =
                if (PaymentInfoState.useSimplyBlu) PaymentInfoState.PaymentType.SIMPLY_BLU else PaymentInfoState.PaymentType.STRIPE
        showCardFormAndRestoreSavedDetails()
    }

    private fun initPresenter() {
        presenter = PaymentInfoPresenter()
    }

    override fun toggleRememberCard() {
        // The flag is stored before branching, so it matches the switch even when the card is then
        // deleted.
        PaymentInfoState.rememberCard = rememberCardSwitch.isChecked
        if (rememberCardSwitch.isChecked) {
            // This file name must match the one used in onDeleteSavedCard
            // and showCardFormAndRestoreSavedDetails.
            val sharedPreferences = context!!.getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
            // If the widget has no complete card, cardParams is null and an empty string is passed
            // as the last four digits.
            presenter.saveLast4Digits(sharedPreferences, cardInputWidget.cardParams?.last4 ?: "")
        } else {
            onDeleteSavedCard()
        }
    }

    override fun onDeleteSavedCard() {
        val printicularOrder = PrinticularApplication.printicularOrder
        if (context != null && printicularOrder != null) {
            val sharedPreferences = context!!.getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
            // Deletion is keyed by the current print service id, converted to Int.
            presenter.deleteSavedCard(sharedPreferences, printicularOrder.printService.id.toInt())
        }
    }

    override fun showCardFormAndRestoreSavedDetails() {
        val sharedPreferences = context!!.getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
        val savedLast4Digits = presenter.getLast4Digits(sharedPreferences)
        val customerId = presenter.getStripeCustomerId(
            sharedPreferences,
            PrinticularApplication.printicularOrder.printService.id.toInt()
        )

        // A saved card is only offered for Stripe when both its digits and the customer id are stored
        if (PaymentInfoState.useSimplyBlu || savedLast4Digits.isNullOrBlank() || customerId.isNullOrBlank()) {
            // For example, Stripe with digits "4242" saved but no customer id stored for this
            // print service lands here rather than on the saved-card row.
            showCreditCardEntryForm()
        } else {
            showPreFilledCreditCardForm(savedLast4Digits)
        }
    }

    override fun showCreditCardEntryForm() {
        cardIconImageView.visibility = View.GONE
        savedCardTextView.visibility = View.GONE
        removeCardButton.visibility = View.GONE

        cardInputWidget.visibility = View.VISIBLE
        // The remember-card controls are only made visible outside SimplyBlu; under SimplyBlu
        // their visibility is left unchanged.
        if (!PaymentInfoState.useSimplyBlu) {
            rememberCardTextView.visibility = View.VISIBLE
            rememberCardSwitch.visibility = View.VISIBLE
        }
    }

    override fun showPreFilledCreditCardForm(lastFourDigits: String) {
        cardIconImageView.visibility = View.VISIBLE
        savedCardTextView.visibility = View.VISIBLE
        removeCardButton.visibility = View.VISIBLE
        // The saved digits fill the placeholder in the credit_card_placeholder string.
        savedCardTextView.text = getString(R.string.credit_card_placeholder, lastFourDigits)

        cardInputWidget.visibility = View.GONE
        rememberCardTextView.visibility = View.GONE
        rememberCardSwitch.visibility = View.GONE
    }

    override fun setOrderChangingEventListener(listener: ((orderShouldBeRefreshed: Boolean) -> Unit)) {
        orderChangingEventOccurredListener = listener
    }

    override fun showGooglePayInformation() {
        paymentOptionButton.visibility = View.VISIBLE
    }

    override fun hideGooglePayInformation() {
        paymentOptionButton.visibility = View.GONE
    }

    /**
     * Hides both the entry form and the saved-card row, leaving only the payment option button.
     */
    override fun hideCardForm() {
        cardInputWidget.visibility = View.GONE
        rememberCardSwitch.visibility = View.GONE
        rememberCardTextView.visibility = View.GONE
        cardIconImageView.visibility = View.GONE
        savedCardTextView.visibility = View.GONE
        removeCardButton.visibility = View.GONE
    }

    private fun resolveShowHidePayWithGoogle() {
        // Under SimplyBlu, Google Pay is turned off without asking the wallet whether it is
        // available.
        if (PaymentInfoState.useSimplyBlu) {
            hideGooglePayInformation()
            PaymentInfoState.useGooglePay = false
        } else {
            initPayWithGoogle()
        }
    }

    /**
     * The getter builds a new listener object on every access; initView reads it once.
     */
    private val cardInputListener: CardInputListener
        get() = object : CardInputListener {
            override fun onFocusChange(focusField: CardInputListener.FocusField) {

            }

            override fun onCardComplete() {
                validateCard()
            }

            override fun onExpirationComplete() {

            }

            override fun onCvcComplete() {
                (activity as? BaseActivity)?.hideKeyboard()
                validateCard()
            }

            override fun onPostalCodeComplete() {

            }
        }

    /**
     * PaymentInfoState.card mirrors the widget, so a previously valid card is not kept once the
     * widget no longer holds a complete one.
     */
    private fun validateCard() {
        // cardParams is null unless every field is valid.
        val card = cardInputWidget.cardParams
        if (card != null) {
            PaymentInfoState.card = card
        } else {
            PaymentInfoState.card = null
        }
    }

    override fun updateViews(showErrors: Boolean) {

    }

    override fun initPayWithGoogle() {
        // The client targets the production wallet environment and is kept in PaymentInfoState so
        // other code can use it after this check.
        PaymentInfoState.paymentClient = Wallet.getPaymentsClient(
            context!!,
            Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build()
        )
        isReadyToPay()
    }

    override fun isReadyToPay() {
        val isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
            .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
            .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
            .build()

        // If the client is null, nothing runs and the option button keeps whatever visibility it
        // already had.
        PaymentInfoState.paymentClient?.isReadyToPay(isReadyToPayRequest)
            ?.addOnCompleteListener { task ->
                try {
                    // getResult rethrows a failed task's error as ApiException, which the catch
                    // below handles.
                    val result = task.getResult(ApiException::class.java)
                    // The result is a nullable Boolean, so comparing with true treats null as not
                    // ready.
                    if (result == true) {
                        showGooglePayInformation()
                        PaymentInfoState.useGooglePay = true
                    } else {
                        hideGooglePayInformation()
                    }
                } catch (ex: ApiException) {
                    // The error's status code is logged as text; tracker may be null, in which
                    // case nothing is logged.
                    tracker?.logError("pay_with_google_init_error", "${ex.statusCode}")
                    hideGooglePayInformation()
                }
            }
    }

}
