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
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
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
        var autopayOn = false
        var autopayAmount = 10
        var autopayThreshold = 3
        var autopayCap = 5
        val ledger = CopyOnWriteArrayList<JSONObject>()
        val jobs = CopyOnWriteArrayList<JSONObject>()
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
    val meetings = StubMeetings(this)
    private val quizzes = ConcurrentHashMap<String, String>()
    private val quizSecrets: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The address to give the app as inote.voice. */
    val voiceUrl: String get() = server.url("/api/voice").toString().replaceFirst("http", "ws")
    private val lastEmailAt = ConcurrentHashMap<String, Long>()
    val server = MockWebServer().apply { dispatcher = this@InoteStub }

    fun randomByte(): Int = random.nextInt(256)

    /** Takes [micro] from the account's credit and writes it in its statement. */
    fun spend(who: Account, micro: Long, note: String, ref: String) {
        who.creditMicro -= micro
        who.ledger.add(0, JSONObject().put("kind", "usage").put("amountMicro", -micro).put("note", note)
            .put("atMs", System.currentTimeMillis()).put("ref", ref))
    }

    /** The base address to give the app as inote.api. */
    val base: String get() = server.url("/api").toString()

    fun start(): InoteStub = apply { server.start(); log("listening on $base") }

    fun stop() = server.close()

    fun log(line: String) = println("[stub] $line")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix("/api")
        val raw = request.body?.toByteArray() ?: ByteArray(0)
        val body = if (path == "/slice" || path == "/process") "" else raw.toString(Charsets.UTF_8)
        val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        if (path.startsWith("/pay/") || path.startsWith("/card/"))
            // Every /pay/ and /card/ address, including those handed out by topup and autopay,
            // gets this fixed page; nothing is charged and no credit is added.
            return MockResponse.Builder().code(200).addHeader("Content-Type", "text/html")
                .body("<p>Payment page stand-in: no payment is ever taken here.</p>").build()
        return try {
            when (path) {
                "/live-text" ->
                    if (request.headers["Authorization"]?.removePrefix("Bearer ") in liveSecrets)
                        MockResponse.Builder().webSocketUpgrade(LiveTextService(::log)).build()
                    else reply(401, JSONObject().put("error", "unauthorized"))
                "/voice" ->
                    if (request.headers["Authorization"]?.removePrefix("Bearer ") in quizSecrets)
                        MockResponse.Builder().webSocketUpgrade(VoiceQuizService(::log)).build()
                    else reply(401, JSONObject().put("error", "unauthorized"))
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
                        "/delete-account" -> deleteAccount(who, json)
                        "/pubkey" -> reply(200, JSONObject().put("public_key", who.publicKey))
                        "/start" -> start(who, json)
                        "/slice" -> slice(who, request, raw)
                        "/ping" -> ping(who, json)
                        "/segment", "/text" -> text(who, json)
                        "/live", "/token" -> session(who, json)?.let { liveSecret() } ?: reply(404, JSONObject().put("error", "no_session"))
                        "/finish" -> finish(who, json)
                        "/receipt" -> receipt(who, json)
                        "/process" -> process(who, request, raw)
                        "/bot-jobs" -> reply(200, JSONObject().put("enabled", true).put("platforms", JSONArray(PLATFORMS.keys)).put("jobs", JSONArray(who.jobs)))
                        "/bot-send" -> botSend(who, json)
                        "/bot-cancel" -> { who.jobs.filter { it.optString("id") == json.optString("id") }.forEach { it.put("state", "CANCELLED").put("position", 0) }; reply(200, JSONObject()) }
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
        // No email goes out: the code is only kept in sentCodes and printed to standard output.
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
        log("sign-in code for $email: ${if (status == 200) "accepted" else "refused ($status)"}")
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
        val q = json.optString("q").split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val b = json.optJSONObject("b") ?: JSONObject()
        if (who.role == "owner") return reply(403, JSONObject().put("error", "owner_uses_browser"))
        val m = (q["call"] ?: b.optString("call")).let { meetings.meetings[it] }?.takeIf { it.owner === who }
        return when ("$method $name") {
            "GET me" -> reply(
                200,
                JSONObject().put("email", who.email).put("role", who.role).put("firstName", who.first)
                    .put("lastName", who.last).put("phone", who.phone).put("ccEmail", who.cc)
                    .put("hasKey", who.publicKey.isNotEmpty()),
            )
            "GET meetings" -> {
                val limit = q["limit"]?.toIntOrNull() ?: 250
                val mine = meetings.meetings.values.filter { it.owner === who }.sortedByDescending { it.startedAt }.take(limit)
                reply(200, JSONObject().put("items", JSONArray(mine.map { meetings.row(it) })))
            }
            "GET meetings/detail" -> m?.let { reply(200, meetings.detail(it)) } ?: notFound()
            "DELETE meetings/detail" -> when {
                m == null -> notFound()
                !m.closed -> reply(409, JSONObject().put("error", "in_progress"))
                else -> { meetings.meetings.remove(m.id); reply(200, JSONObject()) }
            }
            "POST meetings/generate" -> generate(who, m, b)
            "POST meetings/email" -> when {
                m == null -> notFound()
                System.currentTimeMillis() - (lastEmailAt[m.id] ?: 0L) < 5_000L -> reply(429, JSONObject().put("error", "too_many"))
                else -> {
                    lastEmailAt[m.id] = System.currentTimeMillis()
                    // Only logged; no notes are sent to anyone.
                    log("emailed the notes of ${m.id} again to ${who.email}${if (who.cc.isNotEmpty()) " and ${who.cc}" else ""}")
                    reply(200, JSONObject())
                }
            }
            "GET meetings/transcript", "GET meetings/summary", "GET meetings/discussion", "GET meetings/pdf", "GET meetings/recording" ->
                m?.let { meetings.file(it, name.substringAfter('/')) }?.let {
                    MockResponse.Builder().code(200).addHeader("Content-Type", "application/octet-stream").body(Buffer().write(it)).build()
                } ?: notFound()
            "POST meetings/quiz-session" -> if (who.creditMicro <= 0) reply(402, JSONObject().put("error", "no_credit")) else {
                val session = token()
                val secret = "qs_" + token()
                quizzes[session] = who.email
                quizSecrets.add(secret)
                reply(200, JSONObject().put("secret", secret).put("session", session).put("startPriceMicro", Prices.QUIZ_START))
            }
            "POST meetings/quiz-finish" -> {
                if (quizzes.remove(b.optString("session")) != who.email) return reply(404, JSONObject().put("error", "no_session"))
                val usage = b.optJSONObject("usage") ?: JSONObject()
                val seconds = usage.optDouble("input_audio_seconds", 0.0) + usage.optDouble("output_audio_seconds", 0.0)
                val price = Prices.QUIZ_START + (seconds * Prices.QUIZ_PER_AUDIO_SECOND).toLong()
                spend(who, price, "Spoken quiz", "quiz:${b.optString("session")}")
                reply(200, JSONObject().put("priceMicro", price))
            }
            "GET ledger" -> reply(
                200,
                JSONObject().put("balanceMicro", who.creditMicro).put("lowMicro", LOW_MICRO).put("creditRequired", true)
                    .put("topup", JSONObject().put("enabled", true).put("test", true).put("packages", JSONArray(listOf(10, 25, 50))))
                    .put("entries", JSONArray(who.ledger)),
            )
            "POST topup" -> {
                val usd = b.optInt("amountUsd")
                if (usd !in listOf(10, 25, 50)) reply(400, JSONObject().put("message", "Choose one of the packages."))
                else reply(200, JSONObject().put("url", server.url("/pay/${token()}?usd=$usd").toString()))
            }
            "GET autopay" -> reply(200, autopay(who))
            "POST autopay" -> saveAutopay(who, b)
            "POST cc" -> saveCc(who, b.optString("ccEmail"))
            "GET preferences" -> reply(200, prefs(who))
            "POST preferences" -> {
                val d = b.opt("notesDiscussion")
                if (d == "default") { who.discussion = true; who.customNotes = false } else if (d is Boolean) who.discussion = d
                if (b.optString("notesMode") == "default") who.customNotes = false
                reply(200, prefs(who))
            }
            else -> notFound()
        }
    }

    private fun notFound() = reply(404, JSONObject().put("error", "not_found"))

    private fun prefs(who: Account) = JSONObject().put("notesDiscussion", who.discussion)
        .put("customMode", who.customNotes).put("customDiscussion", false)

    private fun generate(who: Account, m: StubMeeting?, b: JSONObject): MockResponse {
        if (m == null) return notFound()
        if (!m.closed) return reply(409, JSONObject().put("error", "not_finished"))
        if (who.creditMicro <= 0) return reply(402, JSONObject().put("error", "no_credit"))
        if (m.encrypted) {
            m.transcript = b.optString("transcript").ifEmpty { return reply(400, JSONObject().put("error", "transcript_needed")) }
        }
        val kind = b.optString("kind")
        val text = if (kind == "summary") meetings.notesOf(m).also { m.notes = it } else meetings.discussionOf(m.transcript).also { m.discussion = it }
        meetings.extra(m, if (kind == "summary") "Notes written again" else "Discussion written again", Prices.REWRITE)
        if (m.encrypted) m.transcript = ""
        return reply(200, JSONObject().put("text", text))
    }

    private fun autopay(who: Account) = JSONObject().put("available", true).put("enabled", who.autopayOn)
        .put("amountUsd", who.autopayAmount).put("thresholdUsd", who.autopayThreshold).put("capMonth", who.autopayCap)
        .put("hasCard", false).put("usedThisMonth", 0).put("amounts", JSONArray(listOf(10, 25, 50)))

    /** Billing stand-in: no card is ever saved, so turning top-up on always asks for the card page. */
    private fun saveAutopay(who: Account, b: JSONObject): MockResponse {
        val amount = b.optInt("amountUsd"); val threshold = b.optInt("thresholdUsd"); val cap = b.optInt("capMonth")
        if (amount !in listOf(10, 25, 50) || threshold !in 1..50 || cap !in 1..10)
            return reply(400, JSONObject().put("message", "These settings are not allowed. Check the amounts."))
        who.autopayAmount = amount; who.autopayThreshold = threshold; who.autopayCap = cap
        if (!b.optBoolean("on")) { who.autopayOn = false; return reply(200, autopay(who)) }
        return reply(200, JSONObject().put("url", server.url("/card/${token()}").toString()))
    }

    private fun saveCc(who: Account, typed: String): MockResponse {
        val list = typed.split(',', ';', ' ').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        if (list.any { !MAIL.matches(it) }) return reply(400, JSONObject().put("error", "invalid_cc_email"))
        if (list.size > 5) return reply(400, JSONObject().put("error", "too_many_cc"))
        who.cc = list.joinToString(",")
        return reply(200, JSONObject().put("ccEmail", who.cc))
    }

    private fun deleteAccount(who: Account, json: JSONObject): MockResponse {
        if (who.role == "owner") return reply(403, JSONObject().put("error", "owner"))
        if (json.optString("confirm") != "DELETE") return reply(400, JSONObject().put("error", "confirm"))
        val status = check(otp, who.email, json.optString("code"))
        if (status == 429) return reply(429, JSONObject().put("error", "too_many"))
        if (status != 200) return reply(422, JSONObject().put("error", "invalid_code"))
        if (meetings.meetings.values.any { it.owner === who && !it.closed }) {
            who.closing = true
            log("account ${who.email} closes once its open meeting finishes")
            return reply(202, JSONObject().put("closing", true))
        }
        accounts.remove(who.email)
        meetings.meetings.values.removeIf { it.owner === who }
        sessions.values.removeIf { it.email == who.email }
        // Only logged; no statement is emailed.
        log("account ${who.email} deleted; statement emailed first")
        return reply(200, JSONObject().put("deleted", true))
    }

    private fun botSend(who: Account, json: JSONObject): MockResponse {
        val platform = json.optString("platform")
        val pattern = PLATFORMS[platform] ?: return reply(400, JSONObject().put("error", "The note taker does not join $platform meetings."))
        if (!pattern.containsMatchIn(json.optString("link")))
            return reply(400, JSONObject().put("error", "That is not a ${platform.replaceFirstChar(Char::uppercase)} meeting link."))
        val waiting = who.jobs.count { it.optString("state") == "QUEUED" }
        who.jobs.add(
            JSONObject().put("id", token().take(12)).put("platform", platform).put("mode", json.optString("mode"))
                .put("state", "QUEUED").put("detail", "Waiting for a free note taker").put("meeting", json.optString("link"))
                .put("position", waiting + 1),
        )
        log("note taker queued for ${json.optString("link")}")
        return reply(200, JSONObject())
    }

    // ── recording ────────────────────────────────────────────────────────────

    private fun session(who: Account, json: JSONObject): StubMeeting? =
        meetings.meetings[json.optString("session")]?.takeIf { it.owner === who }

    private fun liveSecret(): MockResponse {
        val secret = "lt_" + token()
        liveSecrets.add(secret)
        return reply(200, JSONObject().put("secret", secret).put("scribe_token", secret))
    }

    val liveSecrets: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Lets a test have /process refuse a body, as a server under load would. */
    @Volatile var refuseProcessing = false

    private fun start(who: Account, json: JSONObject): MockResponse {
        if (who.creditMicro <= 0) return reply(402, JSONObject().put("error", "no_credit"))
        if (who.closing) return reply(403, JSONObject().put("error", "closing"))
        val m = meetings.open(who, json)
        val secret = "lt_" + token()
        liveSecrets.add(secret)
        val ws = server.url("/api/live-text").toString().replaceFirst("http", "ws")
        return reply(
            200,
            JSONObject().put("session", m.id).put("live", m.live).put("cutoff_seconds", CUTOFF_SECONDS)
                .put("ws", ws).put("secret", secret).put("ws_url", ws).put("scribe_token", secret),
        )
    }

    private fun slice(who: Account, request: RecordedRequest, raw: ByteArray): MockResponse {
        val m = meetings.meetings[request.url.queryParameter("session")]?.takeIf { it.owner === who }
            ?: return reply(404, JSONObject().put("error", "no_session"))
        if (m.closed) return reply(409, JSONObject().put("error", "closed"))
        val seq = request.url.queryParameter("seq")?.toIntOrNull() ?: return reply(400, JSONObject().put("error", "seq"))
        m.pieces[seq] = raw
        m.lastSeenMs = System.currentTimeMillis()
        return reply(200, JSONObject().put("seq", seq))
    }

    private fun ping(who: Account, json: JSONObject): MockResponse {
        val m = session(who, json) ?: return reply(404, JSONObject().put("error", "no_session"))
        if (m.closed) return reply(409, JSONObject().put("error", "closed"))
        m.lastSeenMs = System.currentTimeMillis()
        val stop = when {
            who.closing -> "closing"
            who.creditMicro - meetings.runningMicro(m) <= 0 -> "credit"
            else -> ""
        }
        return reply(200, JSONObject().put("stop", stop))
    }

    private fun text(who: Account, json: JSONObject): MockResponse {
        val m = session(who, json) ?: return reply(404, JSONObject().put("error", "no_session"))
        if (m.closed) return reply(409, JSONObject().put("error", "closed"))
        m.texts[json.optInt("seq")] = json.optString("text")
        return reply(200, JSONObject())
    }

    private fun finish(who: Account, json: JSONObject): MockResponse {
        val m = session(who, json) ?: return reply(404, JSONObject().put("error", "no_session"))
        when {
            json.optBoolean("discard") -> { meetings.meetings.remove(m.id); log("meeting ${m.id} discarded") }
            json.optBoolean("local_deleted") -> { m.localDeleted = true; log("meeting ${m.id}: the phone erased its copy") }
            m.closed -> return reply(409, JSONObject().put("error", "closed"))
            else -> {
                // The pieces, in seq order, joined byte for byte.
                val joined = java.io.ByteArrayOutputStream().also { out -> m.pieces.values.forEach { out.write(it) } }.toByteArray()
                meetings.close(m, joined, json.optLong("seconds"))
            }
        }
        if (who.closing && meetings.meetings.values.none { it.owner === who && !it.closed }) accounts.remove(who.email)
        return reply(200, JSONObject().put("state", m.state))
    }

    private fun receipt(who: Account, json: JSONObject): MockResponse {
        val m = session(who, json) ?: return reply(404, JSONObject().put("error", "no_session"))
        return reply(200, JSONObject().put("state", m.state).put("receipt", JSONObject().put("complete", m.state == "CLOSED")
            .put("totalMicro", m.costMicro.optLong("totalMicro"))))
    }

    /** Reads the joined recording of a device meeting and answers its steps, one JSON object a line. */
    private fun process(who: Account, request: RecordedRequest, raw: ByteArray): MockResponse {
        val m = meetings.meetings[request.url.queryParameter("session")]?.takeIf { it.owner === who }
            ?: return reply(404, JSONObject().put("error", "no_session"))
        if (m.closed) return reply(400, JSONObject().put("error", "closed"))
        if (refuseProcessing) return reply(413, JSONObject().put("error", "too_large"))
        val lines = StringBuilder()
        fun step(name: String, extra: JSONObject = JSONObject()) = lines.append(extra.put("step", name)).append('\n')
        if (raw.isEmpty()) {
            step("received")
            step("failed", JSONObject().put("error", "no_speech"))
        } else {
            meetings.close(m, raw, request.url.queryParameter("seconds")?.toLongOrNull() ?: 0L) { step(it) }
            step("done", JSONObject().put("receipt", JSONObject().put("complete", true).put("totalMicro", m.costMicro.optLong("totalMicro"))))
        }
        return MockResponse.Builder().code(200).addHeader("Content-Type", "application/x-ndjson").body(lines.toString()).build()
    }

    companion object {
        const val LOW_MICRO = 2_000_000L
        const val TOKEN_SECONDS = 43_200L
        const val TICKET_MS = 15 * 60_000L
        const val MAX_TRIES = 5
        const val CUTOFF_SECONDS = 3600L
        val PLATFORMS = mapOf(
            "teams" to Regex("^https://teams\\.(microsoft|live)\\.com/"),
            "meet" to Regex("^https://meet\\.google\\.com/[a-z]{3}-[a-z]{4}-[a-z]{3}"),
            "zoom" to Regex("^https://([a-z0-9-]+\\.)?zoom\\.us/j/[0-9]{9,11}"),
        )
        val MAIL = Regex("[a-z0-9._%+'-]{1,64}@[a-z0-9.-]{1,190}\\.[a-z]{2,24}")
        val PHONE = Regex("\\+[0-9][0-9 ()-]{5,20}")

        fun reply(status: Int, json: JSONObject): MockResponse =
            MockResponse.Builder().code(status).addHeader("Content-Type", "application/json")
                .body(json.toString()).build()
    }
}
