/*
 * Payment host activity whose fragment is a WebPaymentFragment built through
 * MagazineFragment.create.
 */
package com.landeren.www.card.payment

import host.PortmoneHost

class OshadActivity : PortmoneHost() {
    override fun createFragment(accId: Int, orgMagazineId: Int) =
        MagazineFragment.create(accId, orgMagazineId, WebPaymentFragment::class.java)
}
