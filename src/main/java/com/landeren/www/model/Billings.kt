/*
 * Wraps one parsed billing response and answers per-service, per-month questions about charges,
 * discounts, recalculations, payments, subsidies, balances, meter readings and resident counts for
 * the year in chosenYear. Gson fills the constructor values and the fields from JSON through
 * fromJson. Most lookups go through getData, which picks the chosenYear map and then the month. A
 * null chosenYear therefore makes these queries give null, false or an empty string. Totals such
 * as getBilling and totalBilled parse the stored strings as floats and return null when the sum is
 * zero.
 */
package com.landeren.www.model

import android.text.Spanned
import com.landeren.www.NetworkCommand
import com.github.kittinunf.fuel.json.FuelJson
import com.google.gson.Gson

class Billings(val error: String?,
               val operdate: String?,
               val useOperdate: Boolean?,
               val hasCubesInfo: Boolean?,
               val chosenYear: Short?) {
    
    var counter: BillingCounterList? = null
    private var billing: Billing? = null
    private var payment: BillingPayment? = null
    private var saldo: BillingSaldo? = null
    var services: Map<String, Short>? = null
    private var volume: BillingVolumeList? = null
    var billingYears: BillingYears? = null
    private var people: BillingPeople? = null
    
    companion object {
        /**
         * Returns null both when data is null and when Gson cannot parse its content; safeFromJson
         * reports that failure.
         */
        fun fromJson(data: FuelJson?): Billings? {
            return data?.let { Gson().safeFromJson(it.content, Billings::class.java) }
        }
        
        /**
         * Only this service can report volume readings in hasVolume.
         */
        const val DEFAULT_SERVICE_ID = 1.toShort()
    }
    
    /**
     * Data is keyed by year, then by month; a missing year or month gives null.
     */
    private fun getData(billingData: Map<Short, Map<Byte, String>>?, month: Byte): String? {
        if (chosenYear == null || billingData == null) return null
        return billingData[chosenYear]?.get(month)
    }
    
    private fun hasData(billingData: Map<Short, Map<Byte, String>>?): Boolean {
        if (chosenYear == null || billingData == null) return false
        // True only if some month of chosenYear parses to a non-zero number. A blank or non-numeric
        // value counts as zero.
        return billingData[chosenYear]?.any { (_, value) -> value?.toFloatOrNull() ?: 0f != 0f } ?: false
    }
    
    fun getBilling(serviceId: Short, ent: String, month: Byte): String? {
        return getData(billing?.sumBill?.get(serviceId)?.get(ent), month)
    }
    
    /**
     * Entity keys come from both the billed and the discount sums, so an entity that has only a
     * discount is still summed.
     */
    fun getBillingEnt(serviceId: Short) =
        (billing?.sumBill?.get(serviceId)?.keys ?: emptySet())
            .union(billing?.sumBillDiscount?.get(serviceId)?.keys ?: emptySet())
    
    fun getOldCounter(month: Byte): String {
        if (chosenYear == null) return ""
        var res = ""
        // Each reading of the month goes on its own line, rounded to a whole number; trim drops
        // the last newline.
        volume?.volume?.get(chosenYear)?.get(month)?.forEach {
            res += it.oldCube.toString().formatAsFloat(0) + "\n"
        }
        return res.trim()
    }
    
    fun getCounter(month: Byte): String {
        if (chosenYear == null) return ""
        var res = ""
        volume?.volume?.get(chosenYear)?.get(month)?.forEach {
            res += it.cube.toString().formatAsFloat(0) + "\n"
        }
        return res.trim()
    }
    
    fun getCounterVolume(month: Byte): String {
        if (chosenYear == null) return ""
        var res = ""
        volume?.volume?.get(chosenYear)?.get(month)?.forEach {
            // Consumption is the new reading minus the old one, e.g. 125 and 118 give 7.
            res += (it.cube - it.oldCube).toString().formatAsFloat(0) + "\n"
        }
        return res.trim()
    }
    
    fun getCubes(serviceId: Short, month: Byte) = getData(billing?.cube?.get(serviceId), month)
    
    /**
     * Latest month of chosenYear with a non-empty value in any billing, balance or payment
     * section, or 0 when there is none; a stored "0" still counts as present.
     */
    fun maxMonth(): Byte {
        var max: Byte = 0
        
        fun checkMonth(serviceData: Map<Short, Map<Byte, String>>?) {
            if (chosenYear == null || serviceData == null) return
            serviceData[chosenYear]?.forEach { (month, value) ->
                if (value?.isNotEmpty() == true && max < month) {
                    max = month
                }
            }
        }
        
        fun checkYears(serviceData: Map<Short, Map<Short, Map<Byte, String>>>?) {
            serviceData?.values?.forEach { checkMonth(it) }
        }
        
        fun checkServices(serviceData: Map<String, Map<Short, Map<Byte, String>>>?) {
            serviceData?.values?.forEach { checkMonth(it) }
        }
        
        if (billing != null) {
            checkYears(billing!!.cube)
            checkYears(billing!!.cubeDiscount)
            for (data in billing!!.sumBill.values) {
                checkServices(data)
            }
            for (data in billing!!.sumBillDiscount.values) {
                checkServices(data)
            }
            checkYears(billing!!.sumRecalc)
        }
        checkYears(saldo?.saldo)
        if (payment != null) {
            checkYears(payment!!.payment)
            checkYears(payment!!.subsidy)
        }
        return max
    }
    
    fun getDescription(serviceId: Short, month: Byte): Spanned? {
        val billDescription = getData(billing?.transcriptBill?.get(serviceId), month)
        val discountDescription = getData(billing?.transcriptDiscount?.get(serviceId), month)
        val recalcDescription = getData(billing?.transcriptRecalc?.get(serviceId), month)
        val payDescription = getData(payment?.transcriptPay?.get(serviceId), month)
        
        val all = listOf(billDescription, discountDescription, recalcDescription, payDescription).toMutableList()
        // Empty parts are dropped and the rest are joined by a blank line and parsed as HTML; null
        // when nothing is left.
        all.removeAll { it.isNullOrEmpty() }
        if (all.size <= 0) return null
        return NetworkCommand.fromHtml(("<span>" + all.joinToString("<br><br>") + "</span>"))
    }
    
    /**
     * Sums every entity's bill for the month, counting missing or unparsable values as zero, e.g.
     * "10.5" and "4" give "14.5". A zero sum returns null, so zero and no data look the same.
     */
    fun getBilling(serviceId: Short, month: Byte): String? {
        var count = 0f
        getBillingEnt(serviceId).forEach {
            count += getBilling(serviceId, it, month)?.toFloatOrNull() ?: 0f
        }
        if (count == 0f) return null
        
        return count.toString()
    }
    
    fun totalBilled(serviceId: Short, month: Byte): String? {
        // Recalculation plus billed sum minus discounts, e.g. 5 + 100 - 20 gives "85.0". The
        // toFloat calls take strings built by the summing methods.
        val count =
            (getRecalc(serviceId, month)?.toFloatOrNull() ?: 0f) +
                    (getBilling(serviceId, month)?.toFloat() ?: 0f) -
                    (getDiscount(serviceId, month)?.toFloat() ?: 0f)
        if (count == 0f) return null
        return count.toString()
    }
    
    fun getPayment(serviceId: Short, month: Byte) = getData(payment?.payment?.get(serviceId), month)

    fun getSubsidy(serviceId: Short, month: Byte) = getData(payment?.subsidy?.get(serviceId), month)
    fun getRecalc(serviceId: Short, month: Byte) = getData(billing?.sumRecalc?.get(serviceId), month)

    // Balance of the previous month; January looks up December of the previous year
    fun getOldSaldo(serviceId: Short, month: Byte): String? {
        if (chosenYear == null) return null
        // For other months only the month steps back, e.g. 5 becomes 4 in the same year.
        var newMonth: Byte = (month - 1).toByte()
        var newYear: Short = chosenYear
        if (month.toInt() == 1) {
            newYear = (chosenYear - 1).toShort()
            newMonth = 12
        }
        return saldo?.saldo?.get(serviceId)?.get(newYear)?.get(newMonth)
    }

    /**
     * True only for the default service, and only when the chosen year has volume entries for some
     * month.
     */
    fun hasVolume(serviceId: Short) = if (chosenYear == null || serviceId != DEFAULT_SERVICE_ID) false
        else volume?.volume?.get(chosenYear)?.isNotEmpty() ?: false

    fun getPeopleCount(month: Byte) = getData(people?.peoples, month)

    fun hasSubsidy(serviceId: Short) = hasData(payment?.subsidy?.get(serviceId))

    fun hasRecalc(serviceId: Short) = hasData(billing?.sumRecalc?.get(serviceId))

    fun hasCubes(serviceId: Short) = hasData(billing?.cube?.get(serviceId))

    fun hasCubesDiscount(serviceId: Short) = hasData(billing?.cubeDiscount?.get(serviceId))

    fun getCubesDiscount(serviceId: Short, month: Byte) =
            getData(billing?.cubeDiscount?.get(serviceId), month)

    fun getSaldo(serviceId: Short, month: Byte) = getData(saldo?.saldo?.get(serviceId), month)

    fun hasCounter() = counter?.counters?.isNotEmpty() ?: false

    fun getDiscount(serviceId: Short, ent: String, month: Byte) =
            getData(billing?.sumBillDiscount?.get(serviceId)?.get(ent), month)
    
    /**
     * Same summing rule as the monthly getBilling, applied to the discount sums.
     */
    fun getDiscount(serviceId: Short, month: Byte): String? {
        var count = 0f
        getBillingEnt(serviceId).forEach {
            count += getDiscount(serviceId, it, month)?.toFloatOrNull() ?: 0f
        }
        if (count == 0f) return null
        
        return count.toString()
    }
    
    /**
     * True if any entity of the service has a non-zero discount in some month of chosenYear.
     */
    fun hasDiscount(serviceId: Short) =
            billing?.sumBillDiscount?.get(serviceId)?.values?.any { hasData(it) } ?: false
}
