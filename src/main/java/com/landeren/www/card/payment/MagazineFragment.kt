/*
 * Base fragment that takes a payment for one magazine of one account card through the steps
 * Creating, Paying, Finishing and Finished. Subclasses decide when the payment is ready, draw each
 * step and run the payment itself. This class creates the server order, refreshes it once the
 * subclass calls finishPayment, and shows the final message. The step, order id, amounts, outcome
 * flag and message are written to the saved instance state and read back in onCreate, so
 * onViewCreated can resume at the saved step. create supplies the account and magazine ids as the
 * arguments that onCreate reads.
 */
package com.landeren.www.card.payment

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.landeren.www.R
import com.landeren.www.AbonApplication
import com.landeren.www.AuthenticatedRequest
import com.landeren.www.NetworkCommand.util
import com.landeren.www.model.AccountCard
import com.landeren.www.model.AccountCardList
import com.landeren.www.model.Magazine
import com.google.firebase.analytics.FirebaseAnalytics
import host.PortmoneHost

abstract class MagazineFragment : Fragment() {
    /**
     * Both ids stay 0 when the arguments lack their keys, and onCreate then looks up the card and
     * magazine with 0.
     */
    private var accountId = 0
    private var magazineId = 0

    /**
     * Resolved in onCreate from the card's paymentMagazines by orgMagazineId; it is null when
     * either the card or the magazine is not found.
     */
    protected var magazine: Magazine? = null
        private set
    protected var card: AccountCard? = null
        private set
    /**
     * Comes from the CreateOrder response; finishPayment and requestPaymentError do nothing while
     * it is null.
     */
    protected var siteOrderId: String? = null
        private set
    /**
     * Kept across recreation so the Finished step can show the same text again.
     */
    private var resultMessage: String? = null
    /**
     * Sent with CreateOrder; it must be set by the time isPaymentReady returns true, since
     * startPayment then reads it with !!.
     */
    protected var sumPay: String? = null
    protected var commission = ""
    /**
     * Set by subclasses before they call finishPayment; it picks the success message or a
     * follow-up error request.
     */
    protected var paymentSuccessful = false
    /**
     * Null until a subclass assigns them; every use here goes through a safe call.
     */
    protected var resultView: TextView? = null
    protected var introView: TextView? = null
    protected var fullTextView: TextView? = null
    /**
     * Each change of this value is passed straight to setStep, so the drawn step and the saved
     * step match.
     */
    private var step = Step.Creating
    private val analytics = FirebaseAnalytics.getInstance(AbonApplication.getAppContext())

    protected enum class Step {
        Creating,
        Paying,
        Finishing,
        Finished
    }

    /**
     * Arguments are read first, then saved state, and only then is the card looked up, because the
     * lookup needs accountId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.takeIf { it.containsKey("magazine_id") }?.also {
            magazineId = it.getInt("magazine_id")
        }
        arguments?.takeIf { it.containsKey("acc_id") }?.also {
            accountId = it.getInt("acc_id")
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("arg_site_order_id")) {
                siteOrderId = savedInstanceState.getString("arg_site_order_id")
            }
            if (savedInstanceState.containsKey("arg_step")) {
                // API 33 and later use the typed getSerializable; older versions cast the untyped
                // result.
                step = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    savedInstanceState.getSerializable("arg_step", Step::class.java)!!
                } else {
                    savedInstanceState.getSerializable("arg_step") as Step
                }
            }
            if (savedInstanceState.containsKey("arg_payment_result")) {
                paymentSuccessful = savedInstanceState.getBoolean("arg_payment_result")
            }
            if (savedInstanceState.containsKey("arg_sum_pay")) {
                sumPay = savedInstanceState.getString("arg_sum_pay")
            }
            if (savedInstanceState.containsKey("arg_commission")) {
                // A saved null commission comes back as an empty string.
                commission = savedInstanceState.getString("arg_commission")?:""
            }
            if (savedInstanceState.containsKey("arg_result_message")) {
                resultMessage = savedInstanceState.getString("arg_result_message")
            }
        }
        card = AccountCardList.getCardById(accountId)
        magazine = card?.paymentMagazines?.find {
            it.orgMagazineId == magazineId
        }
        magazine?.also {
            activity?.setTitle(it.title)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null magazine or null text leaves the view with null text; LinkMovementMethod makes
        // links in the HTML tappable.
        fullTextView?.also {
            it.text = magazine?.fullText?.let {
                HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            it.movementMethod = LinkMovementMethod()
        }
        introView?.also {
            it.text = magazine?.introText?.let {
                HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            // With no magazine, 0 is passed, which sets no top drawable.
            it.setCompoundDrawablesWithIntrinsicBounds(0, magazine?.getImage() ?: 0, 0, 0)
        }
        // Paying draws the step and starts the payment again; Finishing sends the order refresh
        // again; Finished shows the saved message without any request; Creating only draws the
        // step.
        when (step) {
            Step.Paying -> {
                setStep(step)
                proceedToPayment()
            }
            Step.Finishing -> {
                finishPayment()
            }
            Step.Finished -> {
                showFinishedMessage(resultMessage?:"")
            }
            Step.Creating -> {
                setStep(step)
            }
        }
    }

    /**
     * Sends CreateOrder only when the subclass reports readiness and both card and magazine exist;
     * a success with site_order_id moves to Paying, while any other server answer shows a toast.
     */
    protected fun startPayment() {
        val card = card
        val magazine = magazine
        if (isPaymentReady() && card != null && magazine != null) {
            AuthenticatedRequest.CreateOrder(card.id, magazine.orgMagazineId, sumPay!!, commission, requireContext())
                .also { setLoading(true) }
                .execute { res, err ->
                    if (!isAdded) {return@execute}
                    setLoading(false)
                    // A non-null err shows nothing here.
                    if (err == null) {
                        if (util.isSuccess(res)) {
                            if (res!!.obj().has("site_order_id")) {
                                siteOrderId = res.obj().optString("site_order_id")
                                // step is assigned inside also, before setStep receives the same
                                // value.
                                setStep(Step.Paying.also {
                                    step = it
                                })
                                proceedToPayment()
                                // RESULT_OK is set once an order exists, whatever the payment's
                                // later outcome.
                                activity?.setResult(Activity.RESULT_OK)
                                logPaymentEvent("payment_order_created")
                            } else {
                                val error = resources.getString(R.string.ERROR_MESSAGE, util.getMessage(res))
                                Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            val error = resources.getString(R.string.ERROR_MESSAGE, util.getMessage(res))
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
        }
    }

    /**
     * Does nothing when the activity is not a PortmoneHost.
     */
    protected fun setLoading(loading: Boolean) {
        (activity as? PortmoneHost)?.setLoading(loading)
    }

    protected abstract fun isPaymentReady(): Boolean
    abstract fun handleBackPress(): Boolean
    protected abstract fun setStep(step: Step)
    protected abstract fun proceedToPayment()

    /**
     * Moves to Finishing and logs the outcome, then refreshes the order. On success it shows
     * SUCCESS_MESSAGE if paymentSuccessful, else asks for the error details. Without an order id,
     * card or activity, it stays at Finishing with no message.
     */
    protected open fun finishPayment() {
        setStep(Step.Finishing.also { step = it })
        logPaymentEvent(if (paymentSuccessful) "payment_success" else "payment_error")
        siteOrderId?.also { orderId ->
            val card = card
            val activity = activity
            if (card != null && activity != null) {
                AuthenticatedRequest.RefreshPaymentOrder(
                    card.id,
                    orderId,
                    activity
                ).also { setLoading(true) }.execute { res, err ->
                    if (!isAdded) {return@execute}
                    setLoading(false)
                    if (err == null && util.isSuccess(res)) {
                        if (paymentSuccessful) {
                            val message = resources.getString(R.string.SUCCESS_MESSAGE)
                            showFinishedMessage(message)
                        } else {
                            requestPaymentError()
                        }
                    } else {
                        // A failed refresh is shown rather than a blank screen; a network error's own
                        // text is in the dialog that the request shows.
                        showFinishedMessage(if (err == null) resources.getString(R.string.ERROR_MESSAGE, util.getMessage(res))
                            else resources.getString(R.string.requestFailed))
                    }
                }
            }
        }
    }

    /**
     * step becomes Finished before the message is stored, so a save in between keeps Finished with
     * the previous message.
     */
    private fun showFinishedMessage(message: String) {
        setStep(Step.Finished.also { step = it })
        resultMessage = message
        resultView?.text = resultMessage
    }

    /**
     * Asks the server why the order failed and shows the returned message inside RESULT_MESSAGE,
     * or requestFailed on a network error.
     */
    private fun requestPaymentError() {
        siteOrderId?.also { orderId ->
            AuthenticatedRequest.GetPaymentError(card!!.id, orderId, requireContext())
                .also { setLoading(true) }
                .execute { res, err ->
                    if (!isAdded) {return@execute}
                    setLoading(false)
                    if (err == null) {
                        // An unsuccessful status request shows the server's error text.
                        val message = resources.getString(R.string.RESULT_MESSAGE, util.getMessage(res))
                        showFinishedMessage(message)
                    } else {
                        showFinishedMessage(resources.getString(R.string.requestFailed))
                    }
                }
        }
    }

    /**
     * The event bundle carries the magazine title, which is null when no magazine was resolved.
     */
    private fun logPaymentEvent(event: String) {
        analytics.logEvent(event, bundleOf(
            "magazine" to magazine?.title
        ))
    }

    /**
     * Keys match the ones onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("arg_site_order_id", siteOrderId)
        outState.putString("arg_result_message", resultMessage)
        outState.putString("arg_sum_pay", sumPay)
        outState.putString("arg_commission", commission)
        outState.putSerializable("arg_step", step)
        outState.putBoolean("arg_payment_result", paymentSuccessful)
    }

    /**
     * The class passed in needs a no-argument constructor and must extend MagazineFragment, or
     * newInstance or the cast throws; OshadActivity, for example, passes
     * WebPaymentFragment::class.java.
     */
    companion object FACTORY {
        fun create(
            accId: Int, magazineId: Int,
            fragmentClass: Class<*>,
        ): MagazineFragment {
            val fragment = fragmentClass.getDeclaredConstructor().newInstance()
            return (fragment as MagazineFragment).also {
                it.arguments = bundleOf(
                    "acc_id" to accId,
                    "magazine_id" to magazineId,
                )
            }
        }
    }
}
