/*
 * Stand-in for the app's web API server (Api.BASE) and the company portal behind its /dash relay,
 * which cannot be had here. A small in-memory server on okhttp's mockwebserver3, written from the
 * app's callers (Api, Dash, DashApi, MeetingRecorder and its helpers). Sign-in and sign-up codes
 * are "emailed" by logging them (and kept in [sentCodes] for tests); billing is a stand-in whose
 * payment pages never pay. A new account has no credit.
 */
package com.raltavel.stub

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class InoteStub : Dispatcher() {
    class Account(
        val email: String,
        var first: String,
        var last: String,
        var phone: String,
        var publicKey: String,
        var role: String = "member",
    ) {
        /** Credit in millionths of a dollar; only test code adds to it. */
        @Volatile var creditMicro = 0L
        var cc = ""
        var discussion = true
        var customNotes = false
        var closing = false
        val ledger = mutableListOf<JSONObject>()
    }

    class Session(val email: String, val expiresAt: Long)

    private class Code(val code: String, var tries: Int = 0)

    val accounts = ConcurrentHashMap<String, Account>()
    /** The last code "emailed" to each address, for sign-in, sign-up or account deletion. */
    val sentCodes = ConcurrentHashMap<String, String>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val otp = ConcurrentHashMap<String, Code>()
    private val signupCodes = ConcurrentHashMap<String, Code>()
    private val tickets = ConcurrentHashMap<String, Pair<String, Long>>()
    private val random = SecureRandom()
    val server = MockWebServer().apply { dispatcher = this@InoteStub }

    /** The base address to give the app as inote.api. */
    val base: String get() = server.url("/api").toString()

    fun start(): InoteStub = apply { server.start(); log("listening on $base") }

    fun stop() = server.close()

    fun log(line: String) = println("[stub] $line")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix("/api")
        val body = request.body?.utf8().orEmpty()
        val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        return try {
            when (path) {
                "/otp/request" -> otpRequest(json)
                "/otp/verify" -> otpVerify(json)
                "/signup-code" -> signupCode(json)
                "/signup-verify" -> signupVerify(json)
                "/signup" -> signup(json)
                else -> {
                    val who = principal(request) ?: return reply(401, JSONObject().put("error", "unauthorized"))
                    when (path) {
                        "/dash" -> dash(who, json)
                        "/credit" -> reply(200, JSONObject().put("balance_micro", who.creditMicro).put("low_micro", LOW_MICRO).put("required", true))
                        else -> reply(404, JSONObject().put("error", "not_found"))
                    }
                }
            }
        } catch (e: Exception) {
            log("$path failed: $e")
            reply(400, JSONObject().put("error", "bad_request"))
        }
    }

    // ── session ─────────────────────────────────────────────────────────────

    private fun newCode(): String = "%06d".format(random.nextInt(1_000_000))

    private fun email(json: JSONObject): String? =
        json.optString("email").trim().lowercase().takeIf { MAIL.matches(it) }

    private fun send(email: String, why: String, code: String) {
        sentCodes[email] = code
        log("emailed $why code $code to $email")
    }

    private fun otpRequest(json: JSONObject): MockResponse {
        val email = email(json) ?: return reply(400, JSONObject().put("error", "invalid_email"))
        // The answer is the same whether or not the address has an account.
        if (accounts.containsKey(email)) {
            val code = newCode()
            otp[email] = Code(code)
            send(email, "sign-in", code)
        }
        return reply(200, JSONObject().put("sent", true))
    }

    /** Checks [code] against the last one sent; 429 after five wrong tries, else 401 when wrong. */
    private fun check(codes: MutableMap<String, Code>, email: String, code: String): Int {
        val c = codes[email] ?: return 401
        if (c.tries >= MAX_TRIES) return 429
        if (c.code != code.trim()) { c.tries++; return if (c.tries >= MAX_TRIES) 429 else 401 }
        codes.remove(email)
        return 200
    }

    private fun otpVerify(json: JSONObject): MockResponse {
        val email = email(json) ?: return reply(400, JSONObject().put("error", "invalid_email"))
        val status = check(otp, email, json.optString("code"))
        if (status != 200) return reply(status, JSONObject().put("error", if (status == 429) "too_many" else "invalid_code"))
        val account = accounts.getValue(email)
        if (account.role == "owner") return reply(403, JSONObject().put("error", "owner_uses_browser"))
        val token = token()
        sessions[token] = Session(email, System.currentTimeMillis() + TOKEN_SECONDS * 1000)
        return reply(
            200,
            JSONObject().put("token", token).put("expires_in", TOKEN_SECONDS)
                .put("name", "${account.first} ${account.last}".trim()).put("email", email),
        )
    }

    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun principal(request: RecordedRequest): Account? {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ") ?: return null
        val s = sessions[token] ?: return null
        if (s.expiresAt < System.currentTimeMillis()) { sessions.remove(token); return null }
        return accounts[s.email]
    }

    private fun signupCode(json: JSONObject): MockResponse {
        val email = email(json) ?: return reply(400, JSONObject().put("error", "invalid_email"))
        val code = newCode()
        signupCodes[email] = Code(code)
        send(email, "sign-up", code)
        return reply(200, JSONObject().put("sent", true))
    }

    private fun signupVerify(json: JSONObject): MockResponse {
        val email = email(json) ?: return reply(400, JSONObject().put("error", "invalid_email"))
        val status = check(signupCodes, email, json.optString("code"))
        if (status != 200) return reply(status, JSONObject().put("error", "invalid_code"))
        val ticket = token()
        tickets[ticket] = email to System.currentTimeMillis() + TICKET_MS
        return reply(200, JSONObject().put("ticket", ticket))
    }

    /** Lets a test age a ticket past its life, as a slow sign-up would. */
    fun expireTickets() = tickets.replaceAll { _, v -> v.first to 0L }

    private fun signup(json: JSONObject): MockResponse {
        val email = email(json) ?: return reply(400, JSONObject().put("error", "invalid_email"))
        val ticket = tickets.remove(json.optString("ticket"))
        if (ticket == null || ticket.first != email || ticket.second < System.currentTimeMillis())
            return reply(403, JSONObject().put("error", "ticket_expired"))
        val phone = json.optString("phone").trim()
        if (phone.isNotEmpty() && !PHONE.matches(phone)) return reply(400, JSONObject().put("error", "invalid_phone"))
        val first = json.optString("first").trim()
        val last = json.optString("last").trim()
        if (first.isEmpty() || last.isEmpty()) return reply(400, JSONObject().put("error", "name_needed"))
        if (accounts.containsKey(email)) return reply(200, JSONObject().put("exists", "email"))
        val digits = phone.filter(Char::isDigit)
        if (digits.isNotEmpty() && accounts.values.any { it.phone.filter(Char::isDigit) == digits })
            return reply(200, JSONObject().put("exists", "phone"))
        accounts[email] = Account(email, first, last, phone, json.optString("public_key"))
        log("account created for $email")
        return reply(200, JSONObject().put("created", true))
    }

    // ── the portal behind /dash ──────────────────────────────────────────────

    private fun dash(who: Account, json: JSONObject): MockResponse {
        val name = json.optString("n")
        val method = json.optString("m")
        if (who.role == "owner") return reply(403, JSONObject().put("error", "owner_uses_browser"))
        return when ("$method $name") {
            "GET me" -> reply(
                200,
                JSONObject().put("email", who.email).put("role", who.role).put("firstName", who.first)
                    .put("lastName", who.last).put("phone", who.phone).put("ccEmail", who.cc)
                    .put("hasKey", who.publicKey.isNotEmpty()),
            )
            "GET meetings" -> reply(200, JSONObject().put("meetings", JSONArray()))
            else -> reply(404, JSONObject().put("error", "not_found"))
        }
    }

    companion object {
        const val LOW_MICRO = 2_000_000L
        const val TOKEN_SECONDS = 43_200L
        const val TICKET_MS = 15 * 60_000L
        const val MAX_TRIES = 5
        val MAIL = Regex("[a-z0-9._%+'-]{1,64}@[a-z0-9.-]{1,190}\\.[a-z]{2,24}")
        val PHONE = Regex("\\+[0-9][0-9 ()-]{5,20}")

        fun reply(status: Int, json: JSONObject): MockResponse =
            MockResponse.Builder().code(status).addHeader("Content-Type", "application/json")
                .body(json.toString()).build()
    }
}
