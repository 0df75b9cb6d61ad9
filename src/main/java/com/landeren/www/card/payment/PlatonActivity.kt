package com.landeren.www.card.payment

import host.PortmoneHost

class PlatonActivity : PortmoneHost() {
    /**
     * Same host as the other payment activities, but it shows PlatonPaymentFragment.
     */
    override fun createFragment(accId: Int, orgMagazineId: Int) =
        MagazineFragment.create(accId, orgMagazineId, PlatonPaymentFragment::class.java)
}
