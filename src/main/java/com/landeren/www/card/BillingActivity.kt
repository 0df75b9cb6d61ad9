/*
 * Account activity that supplies CardDetailFragment as the fragment it shows.
 */
package com.landeren.www.card

import app.billing.chart.CardDetailFragment
import app.ui.AccountFragmentActivity

class BillingActivity : AccountFragmentActivity() {

    override fun getFragmentClass(): Class<*> = CardDetailFragment::class.java
}
