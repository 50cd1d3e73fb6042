// Stand-in for the club's API server, which can't be had here: a small working server that the tests
// and the start command run in a JVM of their own on 127.0.0.1 (a free port unless one is given; it
// prints its address and stops when its input closes). It answers the calls that the app makes, keeps
// its data in memory, computes balances and statements from its own ledger and puts what it would
// e-mail in an outbox. The calls under _operator/ stand for the club's operator and are for tests:
// read the outbox, confirm pending deposits, credit a yield.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiError(val status: Int, message: String) : Exception(message)

class Associate(val number: Int, val name: String, val cpf: String, var email: String, var phone: String) {
    var password: String? = null
    val ledger = mutableListOf<Entry>()
    fun json() = JSONObject().put("name", name).put("cpf", cpf).put("email", email).put("phone", phone)
}

class Entry(val date: LocalDate, val kind: String, val amount: BigDecimal, val wallet: String)

class Deposit(val owner: Associate, val amount: BigDecimal, val wallet: String, val pixCode: String) {
    var confirmed = false
}

class Challenge(val owner: Associate, val field: String, val value: String, val oldCode: String, val newCode: String, val expires: Long)

const val PIX_KEY = "pix@deposito.example"
const val PAGE_SIZE = 10
val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
val wallets = linkedMapOf("011" to "TopInvex Curto Prazo", "021" to "TopInvex Longo Prazo")
val associates = mutableListOf<Associate>()
val links = mutableMapOf<String, Associate>()
val sessions = mutableMapOf<String, Associate>()
val deposits = mutableMapOf<String, Deposit>()
val challenges = mutableMapOf<String, Challenge>()
val outbox = mutableListOf<JSONObject>()
val random = SecureRandom()

fun fail(message: String, status: Int = 400): Nothing = throw ApiError(status, message)

fun byEmail(email: String) = associates.find { it.email.equals(email.trim(), ignoreCase = true) }

fun mail(to: String, text: String) {
    outbox += JSONObject().put("to", to).put("text", text)
}

// Token of an e-mailed link that sets the password.
fun link(associate: Associate) = UUID.randomUUID().toString().also { links[it] = associate }

fun code() = "%06d".format(random.nextInt(1_000_000))

fun date(value: String) = try { LocalDate.parse(value) } catch (e: DateTimeParseException) { fail("Data inválida: $value.") }

// PIX copy-and-paste code (EMV fields of the Brazilian BR Code, closed by its CRC16).
fun pixCode(amount: BigDecimal, txid: String): String {
    fun field(id: String, value: String) = id + "%02d".format(value.length) + value
    val payload = field("00", "01") + field("26", field("00", "br.gov.bcb.pix") + field("01", PIX_KEY)) +
        field("52", "0000") + field("53", "986") + field("54", amount.setScale(2).toPlainString()) +
        field("58", "BR") + field("59", "CLUBE INVEX") + field("60", "SAO PAULO") + field("62", field("05", txid)) + "6304"
    var crc = 0xFFFF
    for (byte in payload.toByteArray()) {
        crc = crc xor ((byte.toInt() and 0xFF) shl 8)
        repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        crc = crc and 0xFFFF
    }
    return payload + "%04X".format(crc)
}

// The ledger in date order, each entry with the balance (capital plus results) after it.
fun withBalances(associate: Associate): List<Pair<Entry, BigDecimal>> {
    var balance = BigDecimal.ZERO
    return associate.ledger.sortedBy { it.date }.map { entry -> balance += entry.amount; entry to balance }
}

fun sum(entries: List<Entry>, vararg kinds: String) =
    entries.filter { it.kind in kinds }.fold(BigDecimal.ZERO) { total, entry -> total + entry.amount }

fun handle(name: String, body: JSONObject, bearer: String): JSONObject {
    when (name) {
        "auth-register" -> {
            val fullName = body.optString("name").trim()
            val cpf = body.optString("cpf").filter(Char::isDigit)
            val email = body.optString("email").trim()
            val phone = body.optString("phone").filter(Char::isDigit)
            if (fullName.isBlank()) fail("Informe seu nome.")
            if (cpf.length != 11) fail("CPF inválido.")
            if (!EMAIL.matches(email)) fail("E-mail inválido.")
            if (phone.length !in 10..11) fail("Informe o celular com DDD.")
            if (byEmail(email) != null) fail("Este e-mail já está cadastrado.", 409)
            if (associates.any { it.cpf == cpf }) fail("Este CPF já está cadastrado.", 409)
            val associate = Associate(associates.size + 1, fullName, cpf, email, phone).also { associates += it }
            mail(email, "Abra este link no celular para definir sua senha: invex://definir-senha?token=${link(associate)}")
            return JSONObject()
        }
        "auth-registration-status" -> {
            val associate = byEmail(body.optString("email")) ?: fail("Cadastro não encontrado.", 404)
            return JSONObject().put("verified", associate.password != null)
        }
        "auth-set-password" -> {
            val associate = links[body.optString("token")] ?: fail("Link inválido ou já utilizado.", 404)
            val password = body.optString("password")
            if (password.length < 6 || password.toByteArray().size > 72) fail("A senha deve ter de 6 caracteres a 72 bytes.")
            associate.password = password
            links.values.removeAll { it == associate }
            return JSONObject()
        }
        "auth-login" -> {
            val identifier = body.optString("identifier").trim()
            val digits = identifier.filter(Char::isDigit)
            val associate = (if (digits.length == 11 && identifier.all { it.isDigit() || it == '.' || it == '-' }) associates.find { it.cpf == digits } else byEmail(identifier))
                ?: fail("E-mail/CPF ou senha incorretos.", 401)
            if (associate.password == null) fail("Confirme seu cadastro pelo link enviado ao seu e-mail.", 403)
            if (associate.password != body.optString("password")) fail("E-mail/CPF ou senha incorretos.", 401)
            val token = UUID.randomUUID().toString().also { sessions[it] = associate }
            return JSONObject().put("token", token).put("associate", associate.json())
        }
        "auth-recover" -> {
            val identifier = body.optString("identifier").trim()
            (associates.find { it.cpf == identifier } ?: byEmail(identifier))?.let {
                mail(it.email, "Para criar uma nova senha, abra: https://app.example/redefinir-senha#token=${link(it)}")
            }
            return JSONObject()
        }
        "_operator/outbox" -> {
            val to = body.optString("to")
            return JSONObject().put("messages", JSONArray(outbox.filter { to.isBlank() || it.getString("to").equals(to, true) }))
        }
        "_operator/confirm-deposits" -> {
            val pending = deposits.values.filter { !it.confirmed && it.owner == byEmail(body.optString("email")) }
            pending.forEach { it.confirmed = true; it.owner.ledger += Entry(LocalDate.now(), "deposit", it.amount, it.wallet) }
            return JSONObject().put("confirmed", pending.size)
        }
        "_operator/credit-yield" -> {
            val associate = byEmail(body.optString("email")) ?: fail("Cadastro não encontrado.", 404)
            val day = if (body.has("date")) date(body.getString("date")) else LocalDate.now()
            associate.ledger += Entry(day, "yield", BigDecimal(body.getString("amount")), body.optString("wallet", "011"))
            return JSONObject()
        }
    }
    val associate = sessions[bearer] ?: fail("Sessão expirada. Entre novamente com sua senha.", 401)
    when (name) {
        "auth-resume" -> return JSONObject().put("token", bearer).put("associate", associate.json())
        "my-account" -> {
            val history = withBalances(associate)
            val yields = history.filter { it.first.kind == "yield" }.asReversed()
            val balance = JSONObject()
                .put("capital_allocated", sum(associate.ledger, "deposit", "adjustment"))
                .put("current_yield", yields.firstOrNull()?.first?.amount ?: BigDecimal.ZERO)
                .put("accumulated_result", sum(associate.ledger, "yield", "withdrawal"))
            val movements = JSONArray(yields.map { (entry, after) -> JSONObject().put("date", entry.date.toString()).put("amount", entry.amount).put("balance_after", after) })
            return JSONObject().put("balance", balance).put("movements", movements)
        }
        "my-profile" -> {
            val held = associate.ledger.map { it.wallet }.toSet().ifEmpty { setOf("011") }
            val accounts = JSONArray(wallets.filterKeys { it in held }.map { (code, walletName) ->
                JSONObject().put("account", "%06d-%s".format(associate.number, code)).put("name", walletName).put("code", code)
                    .put("capital", sum(associate.ledger.filter { it.wallet == code }, "deposit", "adjustment"))
            })
            return JSONObject().put("identifier", "INV-%06d".format(associate.number)).put("associate", associate.json())
                .put("accounts", accounts).put("wallets", JSONArray(wallets.map { (code, walletName) -> JSONObject().put("code", code).put("name", walletName) }))
        }
        "deposit-request" -> {
            val amount = body.optString("amount").toBigDecimalOrNull() ?: fail("Valor inválido.")
            if (amount < BigDecimal("320") || amount > BigDecimal("5000")) fail("O aporte deve ser de R$ 320,00 a R$ 5.000,00.")
            val wallet = body.optString("wallet_code")
            if (wallet !in wallets) fail("Carteira inválida.")
            val requestId = body.optString("request_id").ifBlank { fail("Pedido sem identificação.") }
            val deposit = deposits.getOrPut("${associate.number}/$requestId") {
                Deposit(associate, amount, wallet, pixCode(amount, "INVEX%06d%04d".format(associate.number, deposits.size + 1)))
            }
            return JSONObject().put("deposit", JSONObject().put("pix_code", deposit.pixCode).put("amount", deposit.amount).put("wallet_code", deposit.wallet))
                .put("bank", "BTG Pactual").put("key", PIX_KEY)
        }
        "my-statement" -> {
            val start = date(body.optString("start_date"))
            val end = date(body.optString("end_date"))
            if (start > end) fail("A data inicial deve ser anterior ou igual à final.")
            val entries = withBalances(associate).filter { it.first.date in start..end }.asReversed()
            val pages = maxOf(1, (entries.size + PAGE_SIZE - 1) / PAGE_SIZE)
            val page = body.optInt("page", 1).coerceIn(1, pages)
            val items = entries.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { (entry, after) ->
                JSONObject().put("date", entry.date.toString()).put("kind", entry.kind).put("amount", entry.amount).put("balance_after", after)
            }
            return JSONObject().put("page", page).put("pages", pages).put("total", entries.size).put("entries", JSONArray(items))
        }
        "profile-code-request" -> {
            val field = body.optString("field")
            val value = body.optString("value").trim()
            if (associate.password != body.optString("password")) fail("Senha incorreta.", 403)
            when (field) {
                "email" -> if (!EMAIL.matches(value)) fail("E-mail inválido.") else if (byEmail(value) != null) fail("Este e-mail já está cadastrado.", 409)
                "phone" -> if (value.length !in 10..11 || !value.all(Char::isDigit)) fail("Informe o celular com DDD.")
                else -> fail("Campo inválido.")
            }
            val challenge = Challenge(associate, field, value, code(), if (field == "email") code() else "", System.currentTimeMillis() + 600_000)
            val id = UUID.randomUUID().toString().also { challenges[it] = challenge }
            mail(associate.email, "Seu código para alterar seus dados no Invex+: ${challenge.oldCode}")
            if (field == "email") mail(value, "Seu código para confirmar este e-mail no Invex+: ${challenge.newCode}")
            val message = "Enviamos um código para ${associate.email}" + (if (field == "email") " e outro para $value." else ".")
            return JSONObject().put("challenge_id", id).put("message", message)
        }
        "profile-code-confirm" -> {
            val challenge = challenges[body.optString("challenge_id")]?.takeIf { it.owner == associate } ?: fail("Solicite novos códigos.", 404)
            if (System.currentTimeMillis() > challenge.expires) fail("Os códigos expiraram. Solicite novos códigos.")
            if (body.optString("old_code") != challenge.oldCode || body.optString("new_code") != challenge.newCode) fail("Código inválido.")
            if (challenge.field == "email") associate.email = challenge.value else associate.phone = challenge.value
            challenges.remove(body.optString("challenge_id"))
            return JSONObject()
        }
    }
    fail("Chamada desconhecida: $name", 404)
}

fun respond(exchange: HttpExchange) {
    val (status, reply) = try {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        200 to handle(exchange.requestURI.path.trim('/'), if (text.isBlank()) JSONObject() else JSONObject(text), bearer)
    } catch (e: ApiError) {
        e.status to JSONObject().put("error", e.message)
    } catch (e: JSONException) {
        400 to JSONObject().put("error", "Requisição inválida.")
    }
    val bytes = reply.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", args.firstOrNull()?.toInt() ?: 0), 0)
    server.createContext("/", ::respond)
    server.start()
    println("http://127.0.0.1:${server.address.port}")
    System.out.flush()
    while (System.`in`.read() >= 0) continue
    server.stop(0)
}
