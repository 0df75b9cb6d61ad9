/*
 * Holds the account cards as one shared mutable list backed by an ArrayList, which fromJson
 * refills from a JSON response. It also offers dd.MM.yyyy date conversion with the app locale, a
 * service icon lookup and a search by card id.
 */
package com.landeren.www.model

import com.github.kittinunf.fuel.json.FuelJson
import android.annotation.SuppressLint
import com.landeren.www.AbonApplication
import com.landeren.www.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date

@Suppress("unused")
object AccountCardList : MutableList<AccountCard> by ArrayList() {

    @SuppressLint("ConstantLocale")
    private val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy", AbonApplication.locale)

    fun date2str(date: Date?) = date?.let(simpleDateFormat::format)

    /**
     * A null string gives null, and text that fails to parse is reported to Crashlytics and also
     * gives null instead of throwing.
     */
    fun str2date(string: String?): Date? = try {
        string?.let { simpleDateFormat.parse(it) }
    } catch (err: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(err)
        null
    }

    fun fromJson(json: FuelJson?) {
        // The list is cleared first, so a null json or a null parse result leaves it empty rather
        // than keeping old cards.
        clear()
        json?.let {
            Gson().safeFromJson(it.content, AccountCardList::class.java)
                ?.toList()
        }?.also(this::addAll)
    }

    val serviceIcons = mapOf(
        1 to R.drawable.ic_service_icon1,
        2 to R.drawable.ic_service_icon2,
        3 to R.drawable.ic_service_icon3,
        4 to R.drawable.ic_service_icon4,
        5 to R.drawable.ic_service_icon5
    )

    fun getCardById(id: Int): AccountCard? = find { it.id == id }

    const val MAX_ACCOUNTS = 10
    const val NO_ACC_ID = 0
}
