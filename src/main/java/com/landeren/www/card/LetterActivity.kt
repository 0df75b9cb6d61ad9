/*
 * Account activity that supplies LetterFragment as the fragment it shows.
 */
package com.landeren.www.card

import app.billing.chart.LetterFragment
import app.ui.AccountFragmentActivity

class LetterActivity : AccountFragmentActivity() {

    override fun getFragmentClass(): Class<*> = LetterFragment::class.java
}
