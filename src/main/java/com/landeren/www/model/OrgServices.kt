/*
 * Services that may each own organizations, searched for the first organization reporting a
 * selection. Build it through fromJson; lookups and unSelectAll walk services in list order,
 * skipping any whose orgs is null.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

class OrgServices : MutableList<OrgService> by mutableListOf() {
    /**
     * Returns the first non-null selectedOrganization() result, scanning services and then their
     * orgs in order, or null if none reports one.
     */
    fun selectedOrganization() : Organization? {
        for (service in this) {
            service.orgs?.let { orgs ->
                for (org in orgs) {
                    org.selectedOrganization()?.let {
                        return it
                    }
                }
            }
        }
        return null
    }

    /**
     * Same scan as selectedOrganization, but returns the service that owns that first hit.
     */
    fun selectedService(): OrgService? {
        for (service in this) {
            service.orgs?.let { orgs ->
                for (org in orgs) {
                    org.selectedOrganization()?.let {
                        return service
                    }
                }
            }
        }
        return null
    }

    companion object {
        /**
         * Always returns a list, empty when parsing yields null, with null entries dropped.
         */
        fun fromJson(json: String): OrgServices {
            return OrgServices().let {
               when (val gotServices = Gson().safeFromJson(json, OrgServices::class.java)) {
                    null -> {}
                    else -> it.addAll(gotServices.filterNotNull())
                }
                it
            }
        }

        fun fromJson(json: FuelJson?):OrgServices{
            if(json != null){
                return fromJson(json.content)
            }
            return OrgServices()
        }
    }

    /**
     * Calls unSelectAll on every organization, skipping services whose orgs is null.
     */
    fun unSelectAll(){
        for (service in this) {
            for(org in (service.orgs?: arrayListOf())){
                org.unSelectAll()
            }
        }

    }
}
