// Stand-in for the app's backend: answers POST/GET /mobile/1/<location> from the in-memory Store on 127.0.0.1.
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.UUID
import kotlin.math.abs

class Fail(msg: String) : Exception(msg)

class Params(val list: List<Pair<String, String>>) {
    operator fun get(k: String) = list.lastOrNull { it.first == k }?.second
    fun str(k: String) = get(k)?.trim() ?: ""
    fun int(k: String) = get(k)?.trim()?.toIntOrNull()
    fun num(k: String) = str(k).replace(',', '.').toDoubleOrNull()
}

private val AUTH = setOf("logout", "get_letters", "get_user_settings", "set_user_settings", "set_user_password", "get_payment_orders",
    "get_payment_magazines", "create_order", "get_payment_order", "get_payment_error", "make_oshad_payment", "make_platon_payment",
    "check_payment_status", "download_ticket", "refresh_payment_order", "remove_letter", "send_letter", "get_billing", "add_account",
    "send_counter", "create_ticket", "remove_ticket", "remove_account", "get_saldo_services", "get_push_state", "set_push_state",
    "send_checkterm_info", "get_power_factors", "get_tickets_list", "get_account_info", "get_device", "get_accounts")

private fun check(ok: Boolean, msg: String) { if (!ok) throw Fail(msg) }
private fun ok(vararg p: Pair<String, Any?>) = linkedMapOf<String, Any?>("type" to "success", *p)
private fun fail(msg: String) = mapOf("type" to "error", "message" to msg, "error" to msg)
private fun mf(ym: YearMonth) = "%02d.%d".format(ym.monthValue, ym.year)
private fun ascii(s: String) = s.map { if (it.code < 128) "$it" else "&#${it.code};" }.joinToString("")

open class StubServer(val port: Int) {
    val store = Store(JsonParser.parseReader((javaClass.getResourceAsStream("/seed.json")
        ?: File("stubs/server/seed.json").inputStream()).reader(Charsets.UTF_8)).asJsonObject)
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var http: HttpServer? = null

    fun start() {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { serve(it) }; start() }
    }

    fun stop() { http?.stop(0); http = null }

    private fun serve(x: HttpExchange) {
        val path = x.requestURI.path
        val code = try {
            val raw = listOfNotNull(x.requestURI.rawQuery, x.requestBody.readBytes().toString(Charsets.UTF_8)).joinToString("&")
            val p = Params(raw.split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            })
            when {
                path.startsWith("/mobile/1/do_download_ticket/") -> store.downloads[path.substringAfterLast('/')]
                    ?.let { send(x, 200, "application/pdf", pdf(it)) } ?: send(x, 404, "text/plain", "Not found".toByteArray())
                path.startsWith("/mobile/1/") -> api(x, path.removePrefix("/mobile/1/"), p)
                path.startsWith("/payment/") -> send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" +
                    "<h3>Оплату не виконано</h3><p>Платіжна система не підтвердила платіж.</p>" +
                    (p["failure_url"]?.let { "<p><a href=\"$it\">Повернутися</a></p>" } ?: "") + "</body></html>").toByteArray())
                else -> send(x, 404, "text/plain", "Not found".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            json(x, 500, fail("Помилка сервера: ${e.message}"))
        }
        println("[stub-server] ${x.requestMethod} $path -> $code")
    }

    private fun send(x: HttpExchange, code: Int, type: String, b: ByteArray): Int {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, b.size.toLong())
        x.responseBody.use { it.write(b) }
        return code
    }

    private fun json(x: HttpExchange, code: Int, body: Any) = send(x, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun api(x: HttpExchange, loc: String, p: Params): Int {
        val jwt = x.requestHeaders.getFirst("Authentication") ?: ""
        val user = store.sessions[jwt]
        if (loc in AUTH && user == null) return json(x, 401, fail("Потрібна авторизація"))
        val body = try { call(loc, p, user, jwt, x) } catch (f: Fail) { fail(f.message!!) }
        return if (body == null) json(x, 404, fail("Невідомий запит $loc")) else json(x, 200, body)
    }

    private fun session(u: User) = UUID.randomUUID().toString().also { store.sessions[it] = u }
    private fun base(x: HttpExchange) = "http://" + (x.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
    private fun download(lines: List<String>) = (++store.seq).toString().also { store.downloads[it] = lines }

    private fun acc(p: Params, u: User, key: String = "acc_id"): Account {
        val id = p.int(key)
        return store.accounts.find { it.id == id && id in u.accounts } ?: throw Fail("Особовий рахунок не знайдено")
    }

    private fun order(p: Params, u: User) = store.orders.find {
        it.site_order_id == p.str("site_order_id") && it.acc in u.accounts && (p.int("acc_id") ?: it.acc) == it.acc
    } ?: throw Fail("Замовлення не знайдено")

    private fun orgOf(id: Int): Triple<OrgService, Org, Org?> {
        for (s in store.services) {
            fun walk(l: List<Org>?, parent: Org?): Triple<OrgService, Org, Org?>? {
                l?.forEach { o -> if (o.id_org == id) return Triple(s, o, parent); walk(o.orgs, o)?.let { return it } }
                return null
            }
            walk(s.orgs, null)?.let { return it }
        }
        throw Fail("Організацію не знайдено")
    }

    private fun accountData(a: Account): Map<String, Any?> {
        val saldo = store.saldo(a)
        val adds = linkedMapOf<String, List<Map<String, Any>>>()
        fun item(n: String, v: String, alert: Boolean = false) = mapOf("name" to n, "value" to v, "alert" to alert)
        adds["Абонент"] = listOf(item("Власник", a.fio), item("Адреса", a.address), item("Зареєстровано осіб", "${a.people}"))
        adds["Стан розрахунків"] = listOfNotNull(item(if (saldo > 0) "Заборгованість" else "Переплата", "${money(abs(saldo))} ${a.currency}", saldo > 0),
            a.pays.maxByOrNull { it.date }?.let { pay -> item("Останній платіж", "${pay.date.format(DF)}: ${money(a.pays.filter { it.date == pay.date }.sumOf { it.sum })} ${a.currency}") })
        adds["Тарифи"] = a.services.map { item(it.name, "${it.tariff} ${a.currency}/${it.unit}") }
        a.info.forEach { (g, l) -> adds[g] = l.map { item(it[0], it[1]) } }
        return ok("saldo" to saldo, "newLettersCount" to a.letters.count { it.incoming && !it.readed }, "devCount" to a.devices.size,
            "error" to "", "additions" to adds)
    }

    private fun card(a: Account): Map<String, Any?> {
        val (svc, org, parent) = orgOf(a.org)
        val last = YearMonth.from(store.today).minusMonths(1)
        val rs = store.rows(a).filter { it.ym == last }
        return linkedMapOf("id" to a.id, "id_serv" to svc.id, "id_org" to a.org, "account" to a.number, "fio" to a.fio, "address" to a.address,
            "organization" to org.organization_txt, "parent_organization" to parent?.organization_txt,
            "id_parent_organization" to parent?.id_org?.toString(), "currency" to a.currency, "checkterm_info" to a.checkterm,
            "accountMenu" to mapOf("device" to a.devices.isNotEmpty(), "billing" to true, "ticket" to true, "payment" to true, "letters" to !a.lettersBlocked),
            "cardContent" to listOf(mapOf("title" to "Нараховано за ${mf(last)}", "introtext" to "<b>${money(rs.sumOf { it.bill })} ${a.currency}</b>",
                "fulltext" to rs.joinToString("<br>") { "${it.svc.name}: ${money(it.bill)} ${a.currency}" } +
                    "<br><a href=\"/account/info/${a.id}\">Докладніше</a>")),
            "accountData" to accountData(a))
    }

    private fun billing(a: Account, p: Params): Map<String, Any?> {
        val rs = store.rows(a)
        val years = rs.map { it.ym.year }.distinct()
        val y = p.int("year")?.takeIf { it in years } ?: years.last()
        val ry = rs.filter { it.ym.year == y }
        val months = ry.map { it.ym }.distinct()
        fun tree(l: List<Row>, f: (Row) -> String?) = l.groupBy { it.svc.id }.mapValues { (_, v) ->
            v.groupBy { it.ym.year }.mapValues { (_, w) -> w.mapNotNull { r -> f(r)?.let { r.ym.monthValue to it } }.toMap() }
        }
        val e = emptyMap<String, Any>()
        return ok("error" to "", "operdate" to YearMonth.from(store.today).atDay(1).format(DF), "useOperdate" to true,
            "hasCubesInfo" to a.services.any { it.qty == 0.0 }, "chosenYear" to y,
            "services" to a.services.associate { it.name to it.id },
            "billingYears" to mapOf("error" to "", "years" to years.map { "$it" }),
            "counter" to mapOf("error" to "", "counters" to a.devices.map { d ->
                mapOf("devId" to "${d.id}", "devNum" to d.devNum, "data" to d.readings.filter { it.date.year == y }.map {
                    mapOf("counter" to it.value.toDouble(), "onDate" to it.date.format(DF), "reason" to it.reason, "exchangeFund" to if (it.fund) 1 else 0)
                })
            }),
            "billing" to mapOf("error" to "", "cube" to tree(ry) { it.cubes?.toString() },
                "cubeDiscount" to tree(ry) { r -> r.cubes?.takeIf { r.disc > 0 }?.let { num(it * r.svc.discount) } },
                "sumBill" to tree(ry) { money(it.bill) }.mapValues { (id, v) -> mapOf(a.services.first { it.id == id }.name to v) },
                "sumBillDiscount" to tree(ry) { if (it.disc > 0) money(it.disc) else null }.mapValues { (id, v) -> mapOf(a.services.first { it.id == id }.name to v) },
                "sumRecalc" to tree(ry) { if (it.rec != 0.0) money(it.rec) else null }, "transcriptDiscount" to e, "transcriptRecalc" to e,
                "transcriptBill" to tree(ry) { r ->
                    if (r.bill == 0.0) null else "${num(r.cubes?.toDouble() ?: r.svc.qty)} ${r.svc.unit} × ${r.svc.tariff} ${a.currency} = ${money(r.bill)} ${a.currency}"
                }),
            "payment" to mapOf("error" to "", "payment" to tree(ry) { money(it.paid) }, "subsidy" to tree(ry) { if (it.svc.subsidy > 0) money(it.svc.subsidy) else null },
                "transcriptPay" to tree(ry) { r ->
                    a.pays.filter { it.svc == r.svc.id && YearMonth.from(it.date) == r.ym }
                        .joinToString("<br>") { "Оплата ${it.date.format(DF)}: ${money(it.sum)} ${a.currency}" }.ifEmpty { null }
                }),
            "saldo" to mapOf("error" to "", "saldo" to tree(rs) { money(it.saldo) }),
            "volume" to mapOf("error" to "", "volume" to mapOf(y to months.associate { m ->
                m.monthValue to store.vols(a, m).map { mapOf("devId" to it.dev.id, "devNum" to it.dev.devNum, "oldCube" to it.old.toDouble(), "cube" to it.cur.toDouble(), "exchangeFund" to 0) }
            })),
            "people" to mapOf("error" to "", "peoples" to mapOf(y to months.associate { it.monthValue to "${a.people}" })))
    }

    private fun sendCounter(a: Account, p: Params): Map<String, Any?> {
        check(!a.counterBlocked, "Передачу показників заблоковано")
        val arr = runCatching { JsonParser.parseString(p.str("dev_array")).asJsonArray }.getOrNull()
        check(arr != null && arr.size() > 0, "Немає показників для передачі")
        val first = store.today.withDayOfMonth(1)
        val news = arr!!.map { el ->
            val o = el.asJsonObject
            val d = a.devices.find { it.id == o["dev_id"]?.asInt } ?: throw Fail("Лічильник не знайдено")
            check(!d.cdBlock, "Лічильник ${d.devNum} потребує повірки, показники не приймаються")
            val date = runCatching { LocalDate.parse(o["on_date"].asString, DF) }.getOrNull() ?: throw Fail("Невірна дата показника")
            val v = o["counter"]?.asString?.trim()?.takeIf { it.length in 1..d.capacity }?.toLongOrNull()
                ?: throw Fail("Невірний показник лічильника ${d.devNum}")
            check(date >= maxOf(first, d.readings.lastOrNull()?.date ?: first) && date <= store.today, "Дата показника ${d.devNum} поза періодом передачі")
            d.readings.lastOrNull { it.date < date }?.let { prev ->
                val m = pow10(d.capacity)
                check((v - prev.value + m) % m < m * (if (d.capacity < 5) 10 else 5) / 100, "Завеликий обсяг споживання за лічильником ${d.devNum}")
            }
            Triple(d, date, v)
        }
        news.forEach { (d, date, v) -> d.readings.removeIf { it.date == date }; d.readings += Reading(date, v, "Мобільний додаток") }
        return ok("message" to "Показники прийнято")
    }

    private fun letters(a: Account, p: Params): Map<String, Any?> {
        // a page is 5 outgoing letters (offset counts outgoing ones) with the replies to them; the first page also gets notices
        val off = p.int("offset") ?: 0
        val outs = a.letters.filter { !it.incoming }.sortedByDescending { it.id }
        val page = outs.drop(off).take(5)
        val ids = page.map { it.id }
        val inc = a.letters.filter { l -> l.incoming && (l.parentId in ids || off == 0 && outs.none { it.id == l.parentId }) }
        return ok("error" to "", "totalLettersCount" to a.letters.size, "lettersBlocked" to a.lettersBlocked,
            "letters" to (page + inc).sortedByDescending { it.id })
    }

    private fun payPage(x: HttpExchange, o: Order, title: String, extra: String, ret: String) = ascii("<!DOCTYPE html><html><head>" +
        "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>$title</h3>" +
        "<p>Замовлення ${o.site_order_id}<br>Сума: ${o.sum_pay} грн</p>$extra" +
        "<p><a href=\"${base(x)}/payment/$ret?order=${o.site_order_id}\">Оплатити</a></p></body></html>")

    protected open fun call(loc: String, p: Params, user: User?, jwt: String, x: HttpExchange): Any? {
        val u by lazy { user ?: throw Fail("Потрібна авторизація") }
        return when (loc) {
            "login" -> {
                val me = store.users.find { it.email.equals(p.str("login"), true) && it.password == p["password"] }
                    ?: throw Fail("Невірна електронна адреса або пароль")
                x.requestHeaders.getFirst("Identity")?.takeIf { it.isNotEmpty() }?.let { me.token = it }
                ok("jwt" to session(me), "first_name" to me.first_name, "last_name" to me.last_name, "token" to me.token)
            }
            "refresh_token" -> {
                val me = u
                store.sessions.remove(jwt)
                x.requestHeaders.getFirst("Identity")?.takeIf { it.isNotEmpty() }?.let { me.token = it }
                ok("jwt" to session(me))
            }
            "logout" -> { store.sessions.remove(jwt); ok() }
            "register" -> {
                val mail = p.str("reg_mail")
                val pw = p["reg_password"] ?: ""
                check(mail.contains('@'), "Вкажіть правильну електронну адресу")
                check(store.users.none { it.email.equals(mail, true) }, "Адресу $mail уже зареєстровано")
                check(pw.length >= 4, "Пароль має містити щонайменше 4 символи")
                check(pw == p["reg_password_confirm"], "Паролі не збігаються")
                check(p.str("first_name").isNotEmpty() && p.str("last_name").isNotEmpty(), "Вкажіть ім'я та прізвище")
                store.users += User(mail, pw, p.str("first_name"), p.str("last_name"), p.str("phone"))
                ok("message" to "Реєстрацію завершено. Увійдіть з адресою $mail.")
            }
            "forgot_password" -> {
                val me = store.users.find { it.email.equals(p.str("reg_mail"), true) } ?: throw Fail("Користувача з такою адресою не знайдено")
                val code = (100000..999999).random().toString()
                store.codes[code] = me
                println("[stub-server] forgot_password: one-time code $code for ${me.email}")
                ok("message" to "Код підтвердження надіслано на ${me.email}")
            }
            "forgot_password_complete" -> {
                val me = store.codes.remove(p.str("code")) ?: throw Fail("Невірний код підтвердження")
                me.password = (10000000..99999999).random().toString()
                println("[stub-server] forgot_password_complete: new password ${me.password} for ${me.email}")
                ok("message" to "Новий пароль надіслано на ${me.email}")
            }
            "get_user_settings" -> ok("first_name" to u.first_name, "last_name" to u.last_name, "phone" to u.phone, "send_email" to u.send_email)
            "set_user_settings" -> {
                check(p.str("first_name").isNotEmpty() && p.str("last_name").isNotEmpty(), "Вкажіть ім'я та прізвище")
                u.first_name = p.str("first_name"); u.last_name = p.str("last_name"); u.phone = p.str("phone")
                u.send_email = p.int("send_email") ?: if (p["send_email"] == "true") 1 else 0
                ok("message" to "Налаштування збережено")
            }
            "set_user_password" -> {
                check(p["pass_old"] == u.password, "Невірний поточний пароль")
                val pw = p["pass_new"] ?: ""
                check(pw.length >= 4, "Пароль має містити щонайменше 4 символи")
                check(pw == p["pass_confirm"], "Паролі не збігаються")
                u.password = pw
                ok("message" to "Пароль змінено")
            }
            "get_push_state" -> ok("send_push" to u.send_push)
            "set_push_state" -> {
                u.send_push = p["send_push"] == "true"
                ok("message" to if (u.send_push) "Сповіщення увімкнено" else "Сповіщення вимкнено")
            }
            "get_news" -> store.news.drop(p.int("offset") ?: 0).take(5)
            "get_faq" -> ok("faq" to store.faq)
            "get_license" -> ok("license" to store.license)
            "get_privacy" -> ok("privacy" to store.privacy)
            "get_orgs" -> store.services
            "get_accounts" -> u.accounts.mapNotNull { id -> store.accounts.find { it.id == id } }.map { card(it) }
            "get_account_info" -> accountData(acc(p, u, "account_id"))
            "add_account" -> {
                val (svc, org) = orgOf(p.int("org_id") ?: 0)
                check(svc.id == p.int("service_id") && org.orgs.isNullOrEmpty(), "Оберіть організацію")
                val a = store.accounts.find { it.org == org.id_org && it.number == p.str("account") }
                    ?: throw Fail("Особовий рахунок ${p.str("account")} не знайдено в ${org.organization_txt}")
                check(a.id !in u.accounts, "Цей рахунок уже додано")
                check(u.accounts.size < 10, "Можна додати не більше 10 рахунків")
                u.accounts += a.id
                ok("message" to "Рахунок додано")
            }
            "remove_account" -> {
                check(u.accounts.removeIf { id -> store.accounts.any { it.id == id && it.number == p.str("account") && it.org == p.int("organization") } },
                    "Рахунок не знайдено")
                ok("message" to "Рахунок видалено")
            }
            "get_billing" -> billing(acc(p, u), p)
            "get_power_factors" -> {
                val a = acc(p, u)
                val ym = runCatching { YearMonth.from(LocalDate.parse(p.str("operdate"), DF)) }.getOrNull() ?: throw Fail("Невірна дата")
                val cubes = p.num("cubes") ?: throw Fail("Невірний обсяг")
                val metered = a.services.filter { it.qty == 0.0 }
                check(metered.isNotEmpty() && ym >= a.start && ym <= YearMonth.from(store.today), "Немає даних за ${mf(ym)}")
                ok("message" to "<b>${mf(ym)}</b><br>Обсяг: ${num(cubes)} ${metered[0].unit}<br>За показниками лічильників: " +
                    "${store.vols(a, ym).sumOf { it.used }} ${metered[0].unit}<br>" +
                    metered.joinToString("<br>") { "${it.name}: ${num(cubes)} × ${it.tariff} = ${money(cubes * it.tariff)} ${a.currency}" })
            }
            "get_device" -> {
                val a = acc(p, u)
                val first = store.today.withDayOfMonth(1)
                ok("error" to "", "counterBlocked" to a.counterBlocked, "devices" to a.devices.map { d ->
                    val last = d.readings.lastOrNull()
                    linkedMapOf("id" to d.id, "name" to d.name, "seal" to d.seal, "devNum" to d.devNum, "devPlace" to d.devPlace,
                        "checkDate" to d.checkDate, "lastCounter" to last?.value?.toString(), "lastDate" to last?.date?.format(DF),
                        "capacity" to d.capacity, "infoCd" to d.infoCd, "cdAlert" to d.cdAlert, "cdBlock" to d.cdBlock,
                        "minDate" to maxOf(first, last?.date ?: first).format(DF), "maxDate" to store.today.format(DF))
                })
            }
            "send_counter" -> sendCounter(acc(p, u), p)
            "send_checkterm_info" -> {
                val d = acc(p, u).devices.find { it.id == p.int("dev_id") } ?: throw Fail("Лічильник не знайдено")
                d.infoCd = "Повідомлення про повірку передано ${store.today.format(DF)}"
                ok("message" to "Інформацію передано")
            }
            "get_letters" -> letters(acc(p, u), p)
            "send_letter" -> {
                val a = acc(p, u)
                check(!a.lettersBlocked, "Листування недоступне")
                check(p.str("text").length in 1..2000, "Введіть текст листа")
                a.letters += Letter(++store.seq, null, p.str("text"), LocalDateTime.now().format(TS), false, false, "${u.first_name} ${u.last_name}", u.email)
                ok("message" to "Лист надіслано")
            }
            "read_letter" -> {
                val l = acc(p, u).letters.find { it.id == p.int("letter_id") && it.incoming } ?: throw Fail("Лист не знайдено")
                l.readed = true
                ok()
            }
            "remove_letter" -> {
                check(acc(p, u).letters.removeIf { it.id == p.int("letter_id") && !it.incoming && !it.readed && it.by == u.email },
                    "Видалити можна лише власний ще не прочитаний лист")
                ok("message" to "Лист видалено")
            }
            "get_tickets_list" -> acc(p, u).let { ok("tickets" to mapOf("needSumPay" to it.needSumPay, "tickets" to it.tickets)) }
            "create_ticket" -> {
                val a = acc(p, u)
                val sum = p.num("sum_pay")
                check(!a.needSumPay || sum != null && sum > 0, "Вкажіть суму")
                val t = Ticket(++store.seq, store.today.format(DF), r2(sum ?: maxOf(0.0, store.saldo(a))))
                a.tickets.add(0, t)
                ok("message" to "Квитанцію сформовано", "id" to t.id)
            }
            "remove_ticket" -> {
                check(acc(p, u).tickets.removeIf { it.id == p.int("id") }, "Квитанцію не знайдено")
                ok("message" to "Квитанцію видалено")
            }
            "download_ticket" -> {
                val a = acc(p, u)
                val t = a.tickets.find { it.id == p.int("id") } ?: throw Fail("Квитанцію не знайдено")
                ok("id" to download(listOf("Receipt No. ${t.id}", "Account: ${a.number}", "Date: ${t.on_date}", "Sum: ${money(t.sum_pay)} UAH")))
            }
            "get_payment_magazines" -> {
                val a = acc(p, u)
                ok("magazines" to store.magazines.map { m ->
                    m.deepCopy().apply {
                        addProperty("service_id", a.services[0].id)
                        get("link")?.asString?.takeIf { it.startsWith("/") }?.let { addProperty("link", base(x) + it) }
                        getAsJsonObject("paydata")?.takeIf { !it.has("fields") }?.add("fields", gson.toJsonTree(a.services.associate { it.name to "${it.id}" }))
                    }
                })
            }
            "get_saldo_services" -> acc(p, u).let { a -> ok("saldo" to a.services.map { mapOf("service_id" to it.id, "service" to it.name, "saldo" to store.saldo(a, it)) }) }
            "create_order" -> {
                val a = acc(p, u)
                val m = store.magazines.find { it["org_magazine_id"].asInt == p.int("magazine_id") } ?: throw Fail("Платіжний сервіс не знайдено")
                check(m["offline"].asInt == 0, "Оплата через цей сервіс виконується на його сайті")
                val sum = p.num("sum_pay") ?: 0.0
                check(sum > 1, "Сума оплати має бути більшою за 1 ${a.currency}")
                val n = ++store.seq
                val o = Order(n, a.id, "${a.id}-$n", LocalDateTime.now().format(TS), money(sum), m["title"].asString)
                store.orders += o
                ok("site_order_id" to o.site_order_id, "sum_pay" to o.sum_pay)
            }
            "make_oshad_payment" -> ok("message" to payPage(x, order(p, u), "Ощадбанк", "", "oshad_accepted"))
            "make_platon_payment" -> {
                val o = order(p, u)
                val a = acc(p, u)
                val rows = p.list.filter { it.first.startsWith("service_type_") }.joinToString("") { (k, v) ->
                    "${a.services.find { "${it.id}" == k.removePrefix("service_type_") }?.name ?: k}: $v грн<br>"
                }
                ok("message" to payPage(x, o, "Platon", "<p>${rows}Комісія: ${p.str("commission")} грн<br>Разом: ${p.str("payment")} грн</p>", "platon_rejected"))
            }
            "check_payment_status", "refresh_payment_order" -> {
                val o = order(p, u)
                o.statusText = "Не оплачено"
                o.responce_timestamp = LocalDateTime.now().format(TS)
                ok("message" to "0", "auth_status" to o.auth_status)
            }
            "get_payment_error" -> order(p, u).let { ok("message" to "Платіжна система не підтвердила оплату замовлення ${it.site_order_id} на суму ${it.sum_pay} грн") }
            "get_payment_orders" -> {
                val a = acc(p, u)
                val all = store.orders.filter { it.acc == a.id }.reversed()
                ok("count" to all.size, "orders" to all.drop(p.int("offset") ?: 0).take(p.int("count") ?: 20))
            }
            "get_payment_order" -> {
                val o = order(p, u)
                ok("id" to download(listOf("Payment order ${o.site_order_id}", "Created: ${o.created}", "Sum: ${o.sum_pay} UAH", "Status: not paid")))
            }
            else -> null
        }
    }

    private fun pdf(lines: List<String>): ByteArray {
        val text = lines.mapIndexed { i, l -> "BT /F1 12 Tf 50 ${780 - i * 18} Td (${l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET" }.joinToString("\n")
        val objs = listOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length ${text.length}>>stream\n$text\nendstream")
        val sb = StringBuilder("%PDF-1.4\n")
        val offs = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offs.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<</Size ${objs.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8089
    StubServer(port).start()
    println("[stub-server] listening on http://127.0.0.1:$port/")
}
