/*
 * Wraps the dashboard's inote endpoints. Each suspend method builds a path under the inote prefix,
 * sends it through Dash (call, callSlow, or open for streamed bodies), and turns the reply into
 * app models, a Result, a nullable value or an error-code string. Every method that takes a call
 * id checks it against validId first, so a malformed id fails without any request. Error text
 * comes from the reply's JSON when present, and status 0 is read as no connection. The class keeps
 * no mutable state, so the methods may be called in any order.
 */
package com.raltavel.app.data

import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

/**
 * The inote API calls, made through [Dash] under /api/inote/v1.
 */
class DashApi(private val dash: Dash) {

    /**
     * Prefix that every request path in this class is built on.
     */
    private val inote = "/api/inote/v1"
    /**
     * Anchored at both ends, so the whole id must be "CA" or "WB" plus exactly 32 lowercase hex
     * digits. Uppercase hex, a longer string or trailing query text all fail.
     */
    private val validId = Regex("^(CA|WB)[0-9a-f]{32}$")

    // ---- meetings -------------------------------------------------------

    suspend fun meetings(limit: Int = 250): List<Meeting>? {
        // Keeps the requested page size in range: 0 or a negative limit becomes 1, and 1000
        // becomes 250.
        val cap = limit.coerceIn(1, 250)
        val reply = dash.call("GET", "$inote/meetings?limit=$cap")
        val json = reply.json()
        // Null means the request failed. A successful reply with no rows gives an empty list
        // instead.
        if (!reply.ok || json == null) return null
        val out = mutableListOf<Meeting>()
        val rows = json.optJSONArray("items")
        // A missing "items" array gives zero iterations, so rows!! is only reached when rows is
        // non-null.
        for (i in 0 until (rows?.length() ?: 0)) {
            // Entries that are not JSON objects are skipped instead of failing the whole list.
            val r = rows!!.optJSONObject(i) ?: continue
            out.add(meetingOf(r))
        }
        return out
    }

    /**
     * Maps one row positionally onto Meeting. Text fields go through str, so JSON null becomes "".
     * Missing numbers and flags become 0 or false, while lastSeenMs and totalMicro stay null when
     * absent.
     */
    fun meetingOf(o: JSONObject): Meeting = Meeting(
        o.str("id"), o.str("kind"),
        o.str("source"), o.str("person"),
        o.str("contact"),
        o.str("firstName"), o.str("lastName"),
        o.str("startedAt"),
        o.optLong("durationSeconds"),
        o.str("state"), o.str("variant"),
        o.str("category"), o.str("subject"),
        o.str("title"),
        o.longOrNull("lastSeenMs"),
        o.optInt("pieces"), o.optBoolean("secured"),
        o.longOrNull("totalMicro")
    )

    /**
     * Returns the raw detail JSON. An invalid id gives null without a request.
     */
    suspend fun meeting(id: String): JSONObject? {
        if (!validId.matches(id)) return null
        val reply = dash.call("GET", "$inote/meetings/detail?call=$id")
        return if (reply.ok) reply.json() else null
    }

    /**
     * Delete one call. Returns "" when gone, "failed" or "in_progress"
     * otherwise. A call already gone (404) counts as gone.
     */
    suspend fun deleteMeeting(id: String): String {
        if (!validId.matches(id)) return "failed"
        val reply = dash.call("DELETE", "$inote/meetings/detail?call=$id")
        // A 404 counts as success, so deleting an already deleted call still reports it gone.
        if (reply.ok || reply.status == 404) return ""
        // 409 is the only status mapped to "in_progress". Every other failure is "failed".
        return if (reply.status == 409) "in_progress" else "failed"
    }

    /**
     * Generate the call's "summary" or "discussion" notes, sending the
     * transcript when one is given. Returns the text and "", or "" and an
     * error code ("failed" when the server names none).
     */
    suspend fun generate(id: String, kind: String, transcript: String?): Pair<String, String> {
        // Only the two note kinds are accepted. Anything else fails locally with "failed".
        if (!validId.matches(id) || (kind != "summary" && kind != "discussion"))
            return "" to "failed"
        val body = JSONObject().put("call", id).put("kind", kind)
        // With no transcript, the "transcript" key is left out of the body entirely.
        if (transcript != null) body.put("transcript", transcript)
        val reply = dash.callSlow("POST", "$inote/meetings/generate", body.toString())
        val json = reply.json()
        // Even a 2xx reply needs a "text" key to count as success.
        if (reply.ok && json != null && json.has("text")) return json.getString("text") to ""
        // For example, {"error":"quota"} gives ("", "quota"), while a reply without JSON or
        // without an error gives ("", "failed").
        return "" to (json?.optString("error").orEmpty().ifEmpty { "failed" })
    }

    // ---- the cost quiz --------------------------------------------------

    /** A quiz session served by the dashboard: its secret, session id and start price. */
    data class QuizSession(val secret: String, val session: String, val startPriceMicro: Long)

    suspend fun quizSession(): Pair<QuizSession?, String> {
        val reply = dash.call("POST", "$inote/meetings/quiz-session", "{}")
        val json = reply.json()
        if (reply.ok && json != null) {
            val secret = json.optString("secret")
            val session = json.optString("session")
            // Both secret and session must be non-empty. startPriceMicro falls back to 0 when
            // missing.
            if (secret.isNotEmpty() && session.isNotEmpty())
                return QuizSession(
                    secret, session, json.optLong("startPriceMicro")
                ) to ""
        }
        /**
         * The server's error code wins. Otherwise status 0 gives "offline" and anything else gives
         * "failed".
         */
        val code = json?.optString("error").orEmpty().ifEmpty {
            if (reply.status == 0) "offline" else "failed"
        }
        return null to code
    }

    /** Reports the quiz usage; returns the charged price, or null. */
    suspend fun quizFinish(session: String, usage: JSONObject): Long? {
        // The usage object is nested unchanged under "usage", next to the session id.
        val body = JSONObject().put("session", session).put("usage", usage).toString()
        val reply = dash.call("POST", "$inote/meetings/quiz-finish", body)
        val json = reply.json()
        // The has check makes a missing price return null, not 0.
        if (reply.ok && json != null && json.has("priceMicro"))
            return json.optLong("priceMicro")
        return null
    }

    /**
     * Email the call's notes again. Returns "" on success or an error
     * code ("failed" when the server names none).
     */
    suspend fun emailAgain(
        id: String, summary: String?, discussion: String?, transcript: String?
    ): String {
        if (!validId.matches(id)) return "failed"
        // With org.json, putting a null value leaves the key out, so absent notes are not sent.
        val body = JSONObject().put("call", id).put("summary", summary)
            .put("discussion", discussion).put("transcript", transcript)
        val reply = dash.call("POST", "$inote/meetings/email", body.toString())
        if (reply.ok) return ""
        return reply.json()?.optString("error").orEmpty().ifEmpty { "failed" }
    }

    /** "transcript", "recording" (audio), "summary", or "pdf". */
    suspend fun download(kind: String, id: String, sink: OutputStream): Boolean =
        stream(kind, id) { input -> input.copyTo(sink); true }

    /**
     * Streams the file of the given kind for a call into use() and returns
     * what use() made of the bytes, or false when the request fails.
     */
    suspend fun stream(kind: String, id: String, use: (InputStream) -> Boolean): Boolean {
        // The kind goes into the path, so only these five names are accepted.
        if (!validId.matches(id) ||
            kind !in setOf("transcript", "summary", "discussion", "pdf", "recording")
        ) return false
        // A non-success response, or a null from open, yields false. The byte stream is closed
        // after use() returns.
        return dash.open("GET", "$inote/meetings/$kind?call=$id") { r ->
            if (!r.isSuccessful) false
            else r.body!!.byteStream().use(use)
        } ?: false
    }

    /** The file, read fully into memory, or null when it could not be read. */
    suspend fun bytes(kind: String, id: String): ByteArray? {
        // Captured by the lambda below. It stays null when the id or kind is rejected, or when the
        // request fails.
        var out: ByteArray? = null
        // Reads the whole body into memory, so a long recording is held at full size.
        stream(kind, id) { input -> out = input.readBytes(); true }
        return out
    }

    // ---- the ledger -----------------------------------------------------

    suspend fun ledger(): Ledger? {
        val reply = dash.call("GET", "$inote/ledger")
        // JSON is checked before the status here. The effect is the same: null unless the reply is
        // ok and carries JSON.
        val json = reply.json() ?: return null
        if (!reply.ok) return null
        val topup = json.optJSONObject("topup")
        val entries = mutableListOf<LedgerEntry>()
        val rows = json.optJSONArray("entries")
        for (i in 0 until (rows?.length() ?: 0)) {
            val r = rows!!.optJSONObject(i) ?: continue
            entries.add(
                LedgerEntry(
                    r.str("kind"), r.optLong("amountMicro"), r.str("note"),
                    r.optLong("atMs"), r.str("ref")
                )
            )
        }
        // lowMicro defaults to 2000000 when absent. With no "topup" object, both flags are false
        // and packages is empty.
        return Ledger(
            json.optLong("balanceMicro"),
            json.optLong("lowMicro", 2000000),
            topup?.optBoolean("enabled") == true,
            topup?.optBoolean("test") == true,
            topup?.optJSONArray("packages")?.let { a ->
                (0 until a.length()).map { a.getInt(it) }
            } ?: emptyList(),
            entries,
            json.optBoolean("creditRequired")
        )
    }

    /** Start a balance top-up; returns the payment page url. */
    suspend fun topup(amountUsd: Int): Result<String> {
        val reply = dash.call(
            "POST", "$inote/topup",
            JSONObject().put("amountUsd", amountUsd).toString()
        )
        val json = reply.json()
        val url = json?.optString("url").orEmpty()
        // A 2xx reply without a non-empty url is still reported as an error.
        if (reply.ok && url.isNotEmpty()) return Result.Ok(url)
        return Result.Err(errorOf(reply, "The payment page could not be opened."))
    }

    // ---- auto-pay -------------------------------------------------------

    private fun autopayOf(j: JSONObject): Autopay = Autopay(
        j.optBoolean("available"),
        j.optBoolean("enabled"),
        j.optInt("amountUsd", 10),
        j.optInt("thresholdUsd", 3),
        j.optInt("capMonth", 5),
        j.optBoolean("hasCard"),
        j.optInt("usedThisMonth"),
        j.optJSONArray("amounts")?.let { a ->
            (0 until a.length()).map { a.getInt(it) }
        } ?: listOf(10, 25, 50)
    )

    suspend fun autopay(): Autopay? {
        val reply = dash.call("GET", "$inote/autopay")
        // Any non-ok status or non-JSON body gives null, without an error message.
        if (!reply.ok) return null
        val json = reply.json() ?: return null
        return autopayOf(json)
    }

    /**
     * Saves the CC addresses through /api/inote/v1/cc and returns the text
     * the server stored.
     */
    suspend fun saveCc(typed: String): Result<String> {
        val reply = dash.call(
            "POST", "$inote/cc",
            JSONObject().put("ccEmail", typed).toString()
        )
        val json = reply.json()
        // Returns the text the server stored, which may differ from what was typed.
        if (reply.ok && json != null) return Result.Ok(json.optString("ccEmail"))
        val code = json?.optString("error").orEmpty()
        // Known server codes get their own sentences. Otherwise the status and code go into the
        // message, e.g. "(500, db_error)".
        val why = when {
            code == "invalid_cc_email" ->
                "One of the addresses is not a valid email address."
            code == "too_many_cc" -> "You can add up to five addresses."
            reply.status == 0 -> "Check the connection and try again."
            else ->
                "The addresses could not be saved (${reply.status}" +
                    (if (code.isNotEmpty()) ", $code" else "") + "). Try again in a moment."
        }
        return Result.Err(why)
    }

    /**
     * Save the auto-pay settings. Returns either the new settings, or a page
     * url to open when the server sends one.
     */
    suspend fun saveAutopay(
        on: Boolean, amountUsd: Int, thresholdUsd: Int, capMonth: Int,
        changeCard: Boolean
    ): Result<Pair<Autopay?, String?>> {
        val body = JSONObject()
            .put("on", on).put("amountUsd", amountUsd)
            .put("thresholdUsd", thresholdUsd).put("capMonth", capMonth)
            .put("changeCard", changeCard)
        val reply = dash.call("POST", "$inote/autopay", body.toString())
        val json = reply.json()
        // For 502 and 503 the fallback mentions the card page. A server message or error still
        // takes precedence through errorOf.
        if (!reply.ok || json == null)
            return Result.Err(
                errorOf(
                    reply,
                    if (reply.status == 502 || reply.status == 503)
                        "The card page could not be opened right now. Please try again in a few minutes."
                    else "The settings could not be saved."
                )
            )
        val url = json.optString("url")
        // A non-empty url means a page must be opened first, so the settings half is null.
        // Otherwise the reply is read as the new settings.
        return if (url.isNotEmpty()) Result.Ok(null to url)
        else Result.Ok(autopayOf(json) to null)
    }

    /** The reply's "message" or "error" text, else a fallback sentence. */
    private fun errorOf(reply: Api.Reply, fallback: String): String {
        // "message" is preferred over "error". For example, {"message":"Card
        // declined","error":"card"} gives "Card declined".
        val json = reply.json()
        val code = json?.optString("message").orEmpty()
            .ifEmpty { json?.optString("error").orEmpty() }
        if (code.isNotEmpty()) return code
        if (reply.status == 0) return "Check the connection and try again."
        return fallback
    }

    // ---- notes preferences ----------------------------------------------

    suspend fun preferences(): NotesPrefs? {
        val reply = dash.call("GET", "$inote/preferences")
        val json = reply.json()
        if (!reply.ok || json == null) return null
        // Custom is true when either customMode or customDiscussion is true.
        return NotesPrefs(
            json.optBoolean("notesDiscussion"),
            json.optBoolean("customMode") || json.optBoolean("customDiscussion")
        )
    }

    suspend fun savePreferences(discussion: Boolean?): Result<NotesPrefs> {
        // Null sends the string "default" in place of a boolean and also resets notesMode. True or
        // false are sent as JSON booleans.
        val body = JSONObject().put("notesDiscussion", discussion ?: "default")
        if (discussion == null) body.put("notesMode", "default")
        val reply = dash.call("POST", "$inote/preferences", body.toString())
        val json = reply.json()
        if (!reply.ok || json == null)
            return Result.Err(errorOf(reply, "The choice was not saved."))
        return Result.Ok(
            NotesPrefs(
                json.optBoolean("notesDiscussion"),
                json.optBoolean("customMode") || json.optBoolean("customDiscussion")
            )
        )
    }

    /**
     * isNull is true for a missing key or a JSON null, and both give "".
     */
    private fun JSONObject.str(name: String): String =
        if (isNull(name)) "" else optString(name, "")

    /**
     * Null when the key is absent or JSON null. Otherwise optLong, which yields 0 for a
     * non-numeric value.
     */
    private fun JSONObject.longOrNull(name: String): Long? =
        if (isNull(name) || !has(name)) null else optLong(name)

}
