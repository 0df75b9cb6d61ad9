// Stand-in for the app's backend: the in-memory state loaded from seed.json, and the billing computed from it.
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

val DF: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
fun r2(x: Double) = (x * 100).roundToLong() / 100.0
fun money(x: Double) = String.format(Locale.US, "%.2f", x)
fun num(x: Double) = if (x % 1 == 0.0) "${x.toLong()}" else "$x"
fun pow10(n: Int) = (1..n).fold(1L) { a, _ -> a * 10 }

class User(var email: String = "", var password: String = "", var first_name: String = "", var last_name: String = "",
           var phone: String = "", var send_email: Int = 1, var send_push: Boolean = true, var token: String = "",
           var accounts: MutableList<Int> = mutableListOf())

class Org(var id_org: Int = 0, var organization_txt: String = "", var images: String? = null, var orgs: List<Org>? = null)
class OrgService(var id: Int = 0, var txt: String = "", var orgs: List<Org> = listOf())

// qty == 0 means metered: billed by the account's meter readings; otherwise qty * tariff in the listed months;
// discount: the share of each bill a privilege covers; subsidy: paid every month; recalc: added each January
class Svc(var id: Int = 0, var name: String = "", var tariff: Double = 0.0, var unit: String = "", var qty: Double = 0.0,
          var months: List<Int>? = null, var s0: Double = 0.0, var paid: List<Double> = listOf(),
          var discount: Double = 0.0, var subsidy: Double = 0.0, var recalc: Double = 0.0)

class Reading(val date: LocalDate, val value: Long, val reason: String, val fund: Boolean = false)
class Pay(val date: LocalDate, val svc: Int, val sum: Double)

class Device(var id: Int = 0, var name: String = "", var seal: String? = null, var devNum: String = "", var devPlace: String = "",
             var checkDate: String = "", var capacity: Int = 5, var infoCd: String? = null, var cdAlert: Boolean = false,
             var cdBlock: Boolean = false, var read: List<Long> = listOf(), var fund: List<Int> = listOf()) {
    @Transient var readings = mutableListOf<Reading>()
}

class Letter(var id: Int = 0, var parentId: Int? = null, var message: String = "", var timestamp: String = "",
             var incoming: Boolean = false, var readed: Boolean = false, var author: String = "", var by: String? = null)

class Ticket(var id: Int = 0, var on_date: String = "", var sum_pay: Double = 0.0)

class Order(val id: Int, val acc: Int, val site_order_id: String, val created: String, val sum_pay: String, val magazine: String,
            var auth_status: Int = 0, var statusText: String = "Очікує оплати", var responce_timestamp: String? = null)

class Account(var id: Int = 0, var org: Int = 0, var number: String = "", var fio: String = "", var address: String = "",
              var currency: String = "грн", var people: Int = 1, var checkterm: Boolean = false, var counterBlocked: Boolean = false,
              var lettersBlocked: Boolean = false, var needSumPay: Boolean = true, var info: Map<String, List<List<String>>> = mapOf(),
              var services: List<Svc> = listOf(), var devices: List<Device> = listOf(),
              var letters: MutableList<Letter> = mutableListOf(), var tickets: MutableList<Ticket> = mutableListOf()) {
    @Transient var start: YearMonth = YearMonth.now()
    @Transient var pays = mutableListOf<Pay>()
}

class Row(val ym: YearMonth, val svc: Svc, val cubes: Long?, val bill: Double, val paid: Double, val saldo: Double,
          val disc: Double = 0.0, val rec: Double = 0.0)
class Vol(val dev: Device, val old: Long, val cur: Long) {
    val used get() = pow10(dev.capacity).let { m -> ((cur - old) % m + m) % m }
}

class Store(seed: JsonObject) {
    private val gson = Gson()
    var today: LocalDate = LocalDate.now()
    val users = gson.fromJson(seed["users"], Array<User>::class.java).toMutableList()
    val services: List<OrgService> = gson.fromJson(seed["services"], Array<OrgService>::class.java).toList()
    val accounts: List<Account> = gson.fromJson(seed["accounts"], Array<Account>::class.java).toList()
    val news: JsonArray = seed.getAsJsonArray("news")
    val faq: JsonArray = seed.getAsJsonArray("faq")
    val magazines: List<JsonObject> = seed.getAsJsonArray("magazines").map { it.asJsonObject }
    val license: String = seed["license"].asString
    var privacy: String = seed["privacy"].asString
    val sessions = mutableMapOf<String, User>()
    val codes = mutableMapOf<String, User>()
    val orders = mutableListOf<Order>()
    val downloads = mutableMapOf<String, List<String>>()
    var seq = 1000

    init {
        // seed history arrays end with the month before the current one; readings have one extra, earlier month
        for (a in accounts) {
            a.start = YearMonth.from(today).minusMonths(a.services.maxOf { it.paid.size }.toLong())
            a.services.forEach { s -> s.paid.forEachIndexed { k, v -> if (v > 0) a.pays += Pay(a.start.plusMonths(k.toLong()).atDay(15), s.id, v) } }
            a.devices.forEach { d -> d.read.forEachIndexed { k, v -> d.readings += Reading(a.start.plusMonths(k - 1L).atDay(25), v, "Показники абонента", k in d.fund) } }
        }
    }

    fun vols(a: Account, ym: YearMonth) = a.devices.mapNotNull { d ->
        val cur = d.readings.lastOrNull { YearMonth.from(it.date) == ym }
        val old = d.readings.lastOrNull { it.date < ym.atDay(1) }
        if (cur == null || old == null) null else Vol(d, old.value, cur.value)
    }

    fun rows(a: Account): List<Row> {
        val now = YearMonth.from(today)
        val out = mutableListOf<Row>()
        for (s in a.services) {
            var saldo = s.s0
            var ym = a.start
            while (!ym.isAfter(now)) {
                val cubes = if (s.qty == 0.0) vols(a, ym).sumOf { it.used } else null
                val bill = r2(cubes?.let { it * s.tariff } ?: if (s.months?.contains(ym.monthValue) != false) s.qty * s.tariff else 0.0)
                val paid = r2(a.pays.filter { it.svc == s.id && YearMonth.from(it.date) == ym }.sumOf { it.sum })
                val disc = r2(bill * s.discount)
                val rec = if (ym.monthValue == 1) s.recalc else 0.0
                saldo = r2(saldo + bill - disc + rec - paid - s.subsidy)
                out += Row(ym, s, cubes, bill, paid, saldo, disc, rec)
                ym = ym.plusMonths(1)
            }
        }
        return out
    }

    fun saldo(a: Account, s: Svc? = null) = r2(rows(a).filter { it.ym == YearMonth.from(today) && (s == null || it.svc === s) }.sumOf { it.saldo })
}
