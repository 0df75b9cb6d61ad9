/*
 * Account activity whose only job is naming AccountInfoFragment as its content.
 */
package com.landeren.www.card

import app.ui.AccountFragmentActivity

class AccountInfoActivity : AccountFragmentActivity() {

    override fun getFragmentClass(): Class<*> = AccountInfoFragment::class.java
}
