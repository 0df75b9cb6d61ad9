/*
 * Hosts one account card listing devices inside a progress frame. The card is added only when the
 * fragment manager has none, so recreation keeps the existing card. For a view intent with exactly
 * three path segments, the account id is the last segment. Otherwise it is the acc_id extra.
 */
package com.landeren.www.card

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.billing.chart.DevicesFragment
import com.landeren.www.R
import app.ui.AccountCardFragment
import app.ui.LoadingActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ui.binding.ProgressFrameBinding

class DeviceActivity : LoadingActivity() {

    companion object {

        /**
         * Sets the extra that onCreate reads when the activity is not opened through an app link.
         */
        fun newIntent(accId: Int, context: Context): Intent {
            return Intent(context, DeviceActivity::class.java).apply {
                putExtra("acc_id", accId)
            }
        }
    }

    private lateinit var binding: ProgressFrameBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ProgressFrameBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setProgressBar(binding.progressBar)
        setFadeTarget(binding.frame)

        val fm = supportFragmentManager
        var card = fm.findFragmentById(R.id.device_card)

        if (card == null) {
            // Stays 0 if the last segment is not a number. The failure is sent to Crashlytics and
            // the card is still created.
            var accId = 0
            val action = intent.action
            val data = intent.data
            val pathSegments = data?.pathSegments
            // An app link with three path segments carries the account id as the last one
            if (action == Intent.ACTION_VIEW && data != null && pathSegments != null && pathSegments.size == 3) {
                try {
                    accId = data.lastPathSegment!!.toInt()
                } catch (t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }

            } else {
                accId = intent.getIntExtra("acc_id", 0)
            }
            card = AccountCardFragment.newInstance(accId, DevicesFragment::class.java)
            fm.beginTransaction().add(R.id.device_card, card).commit()
        }
    }
}
