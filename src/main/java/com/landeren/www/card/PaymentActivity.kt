/*
 * Lets the user pay for an account by choosing a payment option in a magazine card, with an order
 * card alongside, and shows an informational dialog on each creation. Both cards get the same
 * account id, resolved by addFragment from saved state, an app link or the acc_id extra. Choosing
 * a magazine either opens its link in a viewer or launches a payment activity for a result. A
 * RESULT_OK result marks this activity RESULT_OK, resets the orders and reloads the saldo
 * services. The magazine fragment reports changes and selections through OnMagazinesListener.
 */
package com.landeren.www.card

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import dialog.DialogBuilderHolder
import com.landeren.www.R
import app.ui.AccountCardFragment
import app.ui.LoadingActivity
import com.landeren.www.card.payment.OshadActivity
import com.landeren.www.card.payment.PlatonActivity
import com.landeren.www.card.payment.PortmoneActivity
import com.landeren.www.model.Magazine
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ui.binding.ExpandableBinding

@Suppress("DEPRECATION")
class PaymentActivity : LoadingActivity(), PaymentMagazineFragment.OnMagazinesListener {

    companion object {

        fun newIntent(accId: Int, context: Context): Intent {
            return Intent(context, PaymentActivity::class.java).apply {
                putExtra("acc_id", accId)
            }
        }

        /**
         * Returns the expandable label to its initial state, but only while the label is visible.
         */
        private fun collapseLabel(activity: PaymentActivity) {
            with (activity.binding.expandableLabel) {
                if (visibility == View.VISIBLE) applyInitialState()
            }
        }

        /**
         * Only RESULT_OK triggers the refresh, so cancelled payments leave both cards untouched.
         * Each card is looked up by container id and skipped if absent.
         */
        private fun handleResult(activity: PaymentActivity, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                with (activity) {
                    setResult(Activity.RESULT_OK)
                    (supportFragmentManager.findFragmentById(R.id.order_card) as? PaymentOrderFragment)?.resetOrders()
                    (supportFragmentManager.findFragmentById(R.id.magazine_card) as? PaymentMagazineFragment)?.loadSaldoServices()
                }
            }
        }
    }

    private lateinit var binding: ExpandableBinding
    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity is started.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        handleResult(this, it)
    }
    /**
     * 0 means not yet resolved. addFragment fills it on first use, and onSaveInstanceState keeps
     * it across recreation.
     */
    private var accountId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ExpandableBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setFadeTarget(binding.content)
        setProgressBar(binding.firstProgress)

        // Restored before addFragment runs, so a recreated activity reuses the saved id instead of
        // parsing the intent again.
        if (savedInstanceState?.containsKey("acc_id") == true) {
            accountId = savedInstanceState.getInt("acc_id")
        }
        // The magazine card is added first, so it resolves accountId and the order card reuses
        // that value.
        addFragment(R.id.magazine_card, PaymentMagazineFragment::class.java)
        addFragment(R.id.order_card, PaymentOrderFragment::class.java)

        DialogBuilderHolder.Builder(this)
                .setType(AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.payment_dialog_title)
                .setMessage(R.string.payment_dialog_message)
                .setPositiveButton(R.string.payment_dialog_button)
                .create()
                .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("acc_id", accountId)
    }

    override fun onMagazinesChanged() {
        // Collapses the label on the main thread 500 ms after the magazines change.
        @Suppress("ObjectLiteralToLambda")
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                collapseLabel(this@PaymentActivity)
            }
        }, 500)
    }

    override fun onMagazineSelected(magazine: Magazine?) {
        if (magazine == null) return
        var intent: Intent? = null
        // An offline magazine with a non-empty link opens in an external viewer, and nothing waits
        // for a result. Otherwise the id picks the activity: -10 and -8 share one, -12 and -15
        // each have their own, and any other id launches nothing. Each launch carries accountId
        // and orgMagazineId.
        if (magazine.offline.toInt() == 1 && magazine.link?.isNotEmpty() == true) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(magazine.link)))
        } else if (listOf(-10, -8).contains(magazine.id)) {
            intent = Intent(this, PortmoneActivity::class.java).also {
                it.putExtra("acc_id", accountId)
                it.putExtra("magazine_id", magazine.orgMagazineId)
            }
        } else if (magazine.id == -12) {
            intent = Intent(this, PlatonActivity::class.java).also {
                it.putExtra("acc_id", accountId)
                it.putExtra("magazine_id", magazine.orgMagazineId)
            }
        } else if (magazine.id == -15) {
            intent = Intent(this, OshadActivity::class.java).also {
                it.putExtra("acc_id", accountId)
                it.putExtra("magazine_id", magazine.orgMagazineId)
            }
        }
        intent?.let {
            resultLauncher.launch(it)
        }
    }

    /**
     * fullRefresh uses the activity-wide progress and fade from LoadingActivity. Otherwise only
     * the secondary progress bar is toggled.
     */
    fun showProgress(show: Boolean, fullRefresh: Boolean) {
        if (fullRefresh) super.setLoading(show)
        else binding.secondProgress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Adds a card of the given class into targetId unless one is already there. While accountId is
     * 0, the id is taken from the last segment of a three-segment view link, or else from the
     * acc_id extra, and stored. A non-zero result therefore skips parsing on later calls.
     */
    private fun addFragment(targetId: Int, cls: Class<out AccountCardFragment>) {
        val fm = supportFragmentManager
        var card = fm.findFragmentById(targetId)

        if (card == null) {
            if (accountId == 0) {
                var id = 0
                val action = intent.action
                val data = intent.data
                val pathSegments = data?.pathSegments
                // An app link with three path segments carries the account id as the last one
                if (action == Intent.ACTION_VIEW && data != null && pathSegments != null && pathSegments.size == 3) {
                    try {
                        id = data.lastPathSegment!!.toInt()
                    } catch (t: Throwable) {
                        // A parse failure is recorded with the intent action and data as custom
                        // keys, and the card is still built with id 0.
                        FirebaseCrashlytics.getInstance().let {
                            it.setCustomKeys(
                                CustomKeysAndValues.Builder()
                                        .putString("appLinkActione", action)
                                        .putString("appLinkData", data.toString())
                                        .build()
                            )
                            it.recordException(t)
                        }
                    }
                } else {
                    id = intent.getIntExtra("acc_id", 0)
                }
                accountId = id
            }
            card = AccountCardFragment.newInstance(accountId, cls)
            fm.beginTransaction()
                    .add(targetId, card)
                    .commit()
        }
    }
}
