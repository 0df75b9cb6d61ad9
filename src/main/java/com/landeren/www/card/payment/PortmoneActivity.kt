/*
 * Payment host activity whose fragment is a PortmonePaymentFragment built through
 * MagazineFragment.create.
 */
package com.landeren.www.card.payment

import host.PortmoneHost

class PortmoneActivity : PortmoneHost() {
    override fun createFragment(accId: Int, orgMagazineId: Int) =
        MagazineFragment.create(accId, orgMagazineId, PortmonePaymentFragment::class.java)
}
