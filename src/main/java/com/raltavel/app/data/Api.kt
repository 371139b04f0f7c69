/*
 * Wraps the app's web API: every call is built on the base address, sent on the IO dispatcher with
 * one shared OkHttp client, and turned into a status code with a body, or into a result type the
 * screens can act on. A network failure becomes status 0 rather than an exception, so callers
 * check numbers only. Any 401 on an authenticated call clears the saved session through prefs and
 * then calls onSignedOut. Login stores the token and its expiry in prefs, and every later call
 * depends on that token. Sign-up is three calls that must run in order: code, then ticket, then
 * account.
 */
package com.raltavel.app.data

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject

/**
 * Client for the app's web API. Requests go to [BASE] and carry the saved
 * token as a bearer header when asked to.
 */
class Api(
    private val prefs: Prefs,
    private val onSignedOut: () -> Unit,
) {
    companion object {
        /**
         * Paths are appended to this as they are, so each one starts with "/" and may carry its
         * own query string. The system property inote.api points it at another server.
         */
        val BASE: String get() = System.getProperty("inote.api", "https://app.example/api/notes/web")
    }

    /**
     * The default client. postSlow and processPieces derive variants from it with newBuilder,
     * which keeps this client's settings apart from the one timeout each of them changes.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Status 0 stands for a request that never got an HTTP answer, and its body is then empty.
     */
    data class Reply(val status: Int, val body: String) {
        val ok get() = status in 200..299
        // Returns null for any body that is not a JSON object, such as the empty body of a
        // status-0 reply, so callers can chain optString without a try.
        fun json(): JSONObject? = try {
            JSONObject(body)
        } catch (_: Exception) {
            null
        }
    }

    /** A refusal whose message is shown to the user as it is. */
    class ApiException(override val message: String) : Exception(message)

    sealed class Outcome {
        object Ok : Outcome()
        data class Failed(val message: String) : Outcome()
    }

    /**
     * The header is added only when auth is asked for and a token is saved. With an empty token
     * the request goes out without it, and a resulting 401 still signs out in send.
     */
    private fun request(path: String, auth: Boolean): Request.Builder {
        val b = Request.Builder().url(BASE + path)
        if (auth && prefs.token.isNotEmpty()) {
            b.header("Authorization", "Bearer ${prefs.token}")
        }
        return b
    }

    /**
     * The body defaults to an empty object, so it is sent as "{}". 401 handling and the status-0
     * mapping happen in send.
     */
    suspend fun post(
        path: String,
        body: JSONObject = JSONObject(),
        auth: Boolean = true,
    ): Reply =
        withContext(Dispatchers.IO) {
            send(
                request(path, auth)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build(),
                auth,
            )
        }

    // Same as [post] with auth, but with longer read and write timeouts for
    // calls the server takes a while to answer.
    suspend fun postSlow(path: String, body: JSONObject = JSONObject()): Reply =
        withContext(Dispatchers.IO) {
            // Only the read and write timeouts change; the connect timeout stays at 15 seconds
            // from the shared client.
            val client = http.newBuilder()
                .readTimeout(110, TimeUnit.SECONDS)
                .writeTimeout(110, TimeUnit.SECONDS)
                .build()
            try {
                val req = request(path, true)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // The body is read in full inside use, before the response closes. This call is
                // always authenticated, so every 401 signs out.
                client.newCall(req).execute().use { resp ->
                    val text = resp.body.string()
                    if (resp.code == 401) {
                        prefs.signOut()
                        onSignedOut()
                    }
                    Reply(resp.code, text)
                }
            } catch (_: IOException) {
                // A network failure reads as status 0.
                Reply(0, "")
            }
        }

    // Hands the open response to [use] so the caller can read it as it
    // arrives. Returns null on a network failure.
    suspend fun <T> postStream(
        path: String,
        body: JSONObject,
        use: (Response) -> T,
    ): T? =
        withContext(Dispatchers.IO) {
            try {
                val req = request(path, true)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // The response closes as soon as the lambda returns, so the caller must finish
                // reading inside use. An IOException the lambda throws while reading is caught
                // below and also turns into null.
                http.newCall(req).execute().use { resp ->
                    if (resp.code == 401) {
                        prefs.signOut()
                        onSignedOut()
                    }
                    use(resp)
                }
            } catch (_: IOException) {
                null
            }
        }

    /** Uploads raw bytes as application/octet-stream, with auth. */
    suspend fun postBytes(path: String, bytes: ByteArray): Reply =
        withContext(Dispatchers.IO) {
            // Goes through send like post, so the 401 and status-0 rules are the same.
            send(
                request(path, true)
                    .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
                    .build(),
                auth = true,
            )
        }

    /**
     * Sends all [files] one after another as a single request body and follows
     * the server's progress, one JSON object per line, reporting each step to
     * [onStep]. The body is written file by file to the socket rather than
     * assembled up front.
     */
    suspend fun processPieces(
        session: String,
        mime: String,
        seconds: Int,
        files: List<File>,
        onStep: (step: String) -> Unit,
    ): ProcessResult =
        withContext(Dispatchers.IO) {
            // onStep first gets "combining" and "sending" from here, then each step the server
            // names, and at the end possibly "no_speech" or "refused".
            onStep("combining")
            // The length is announced up front as the sum of the file sizes. For files of 1000,
            // 2000 and 500 bytes it is 3500, and writeTo must write exactly that many bytes.
            var total = 0L
            for (f in files) total += f.length()
            val stream = object : RequestBody() {
                override fun contentType() = "application/octet-stream".toMediaType()
                override fun contentLength() = total
                override fun writeTo(sink: BufferedSink) {
                    // Files are written in list order, so the server receives one stream of their
                    // bytes joined in that order.
                    for (f in files) sink.write(f.readBytes())
                }
            }
            // Only mime is URL-encoded. A value such as "audio/ogg; codecs=opus" goes out as
            // "audio%2Fogg%3B+codecs%3Dopus".
            val path = "/process?session=$session" +
                "&mode=audio&seconds=$seconds&mime=${URLEncoder.encode(mime, "UTF-8")}"
            // No overall call limit; the read and write timeouts still catch a
            // connection that goes silent.
            val client = http.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.SECONDS)
                .build()
            onStep("sending")
            try {
                client.newCall(request(path, true).post(stream).build()).execute().use { resp ->
                    when (resp.code) {
                        // 401 ends the run at once with SignedOut after clearing the session. The
                        // other listed codes keep their status in Refused.
                        401 -> { prefs.signOut(); onSignedOut(); return@use ProcessResult.SignedOut }
                        400, 413, 404 -> return@use ProcessResult.Refused(resp.code)
                    }
                    // Any other non-200 status, such as 500 or 202, counts as worth another try.
                    if (resp.code != 200) return@use ProcessResult.Retry

                    // Done only when the "done" step carries a complete receipt.
                    var paid = false
                    var refused = false
                    var noSpeech = false
                    // The body is read line by line as it arrives, and each parsed line calls
                    // onStep right away.
                    val reader = resp.body.source()
                    while (!reader.exhausted()) {
                        val line = reader.readUtf8Line()?.trim().orEmpty()
                        // Lines that are not JSON objects, such as blank keep-alive lines, are
                        // skipped. So are lines that fail to parse.
                        if (!line.startsWith("{")) continue
                        val ev = try {
                            JSONObject(line)
                        } catch (_: Exception) {
                            continue
                        }
                        val step = ev.optString("step")
                        onStep(step)
                        // A "done" step without a receipt, or with complete false or missing, does
                        // not set paid.
                        if (step == "done" && ev.optJSONObject("receipt")?.optBoolean("complete") == true)
                            paid = true
                        if (step == "failed" && ev.optString("error") == "no_speech")
                            noSpeech = true
                        if (step == "failed" && ev.optString("error") == "refused")
                            refused = true
                    }

                    // The flags are weighed only after the stream ends, with noSpeech first, then
                    // refused, then paid. A stream with a complete "done" and also a failed
                    // "no_speech" gives NoSpeech. A stream that ends with none of them gives
                    // Retry.
                    return@use when {
                        noSpeech -> { onStep("no_speech"); ProcessResult.NoSpeech }
                        refused -> { onStep("refused"); ProcessResult.Rejected }
                        paid -> ProcessResult.Done
                        else -> ProcessResult.Retry
                    }
                }
            } catch (_: IOException) {
                // A network failure is treated as worth another try.
                ProcessResult.Retry
            }
        }

    // Outcome of one processing run, as the app needs to act on it.
    sealed class ProcessResult {
        object Done : ProcessResult()
        object NoSpeech : ProcessResult()
        /**
         * Comes from a "failed" step with error "refused" inside a 200 stream.
         */
        object Rejected : ProcessResult()
        /**
         * Covers statuses outside the listed ones, streams with no complete receipt, and network
         * failures.
         */
        object Retry : ProcessResult()
        object SignedOut : ProcessResult()
        /**
         * Comes from the HTTP status itself (400, 404 or 413) and carries it, unlike Rejected.
         */
        data class Refused(val status: Int) : ProcessResult()
    }

    /**
     * Every reply goes through here except those of postSlow and postStream. It reads the whole
     * body before the response closes and maps an IOException to Reply(0, "").
     */
    private fun send(req: Request, auth: Boolean): Reply =
        try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body.string()
                // Login and sign-up calls pass auth false, so a 401 from them never clears the
                // saved session.
                if (resp.code == 401 && auth) {
                    // Only requests sent with auth sign the user out on 401.
                    prefs.signOut()
                    onSignedOut()
                }
                Reply(resp.code, text)
            }
        } catch (_: IOException) {
            Reply(0, "")
        }

    // ── Closing an account from inside the app ──────────────────────────────

    sealed class DeleteOutcome {
        /** The account was deleted (200). */
        object Deleted : DeleteOutcome()

        /** The server accepted the request and closes the account later (202). */
        object Closing : DeleteOutcome()

        /**
         * message is shown to the user as it is.
         */
        data class Failed(val message: String) : DeleteOutcome()
    }

    /**
     * Asks the server to close this account, confirmed by [code] and the typed
     * word in [confirm]. Owner accounts are refused with 403.
     */
    suspend fun deleteAccount(code: String, confirm: String): DeleteOutcome {
        // Sent with auth. A 401 here signs out through send and then falls into the else branch,
        // which reports "(401)".
        val r = post(
            "/delete-account",
            JSONObject().put("code", code).put("confirm", confirm),
        )
        return when (r.status) {
            200 -> DeleteOutcome.Deleted
            202 -> DeleteOutcome.Closing
            400 -> DeleteOutcome.Failed("Type the word DELETE to confirm.")
            403 -> DeleteOutcome.Failed(
                "Only members can close their account here. Owners use the web dashboard.",
            )
            422 -> DeleteOutcome.Failed("That code is not right. Ask for a new code and try again.")
            429 -> DeleteOutcome.Failed("Too many tries. Wait a few minutes and try again.")
            0 -> DeleteOutcome.Failed("Cannot reach the server. Check your connection and try again.")
            else -> DeleteOutcome.Failed(
                "The account could not be closed right now (${r.status}). Try again in a moment.",
            )
        }
    }

    // ── OTP login ────────────────────────────────────────────────────────────

    suspend fun requestCode(email: String): Outcome {
        // Sent without auth. The email is remembered in prefs only when the server accepts it.
        val r = post("/otp/request", JSONObject().put("email", email), auth = false)
        return when {
            r.status == 0 -> Outcome.Failed("Cannot reach the server.")
            r.status == 429 -> Outcome.Failed("Too many requests. Wait a few minutes and try again.")
            r.status == 400 -> Outcome.Failed("Enter a valid email address.")
            !r.ok -> Outcome.Failed("The OTP could not be sent. Try again in a moment.")
            else -> {
                prefs.lastEmail = email
                Outcome.Ok
            }
        }
    }

    /**
     * Sent without auth. On success it fills token, tokenAtMs, tokenExpiresAtMs and signedInAs in
     * prefs, and later authenticated calls depend on that.
     */
    suspend fun verifyCode(email: String, code: String): Outcome {
        val r = post(
            "/otp/verify",
            JSONObject().put("email", email).put("code", code).put(
                "client",
                "android"
            ),
            auth = false,
        )
        when {
            r.status == 0 -> return Outcome.Failed("Cannot reach the server.")
            r.status == 429 -> return Outcome.Failed("Too many tries. Wait a few minutes.")
            // Only a 403 with that error text gets the owner message. Any other 403 falls through
            // to the invalid-token message below.
            r.status == 403 && r.json()?.optString("error") == "owner_uses_browser" ->
                return Outcome.Failed(
                    "Owner accounts do not use the app. Please sign in to the web " +
                            "dashboard in a browser: dashboard.app.example"
                )
        }
        val j = r.json()
        // A 2xx reply still fails if its body has no token.
        if (!r.ok || j == null || j.optString("token").isEmpty()) {
            return Outcome.Failed(
                "Invalid token. Check the OTP code and try again, or ask for a new code.",
            )
        }
        prefs.token = j.getString("token")
        prefs.tokenAtMs = System.currentTimeMillis()
        // expires_in is in seconds; 12 hours when the server does not say.
        prefs.tokenExpiresAtMs = System.currentTimeMillis() + j.optLong("expires_in", 43200) * 1000L
        val name = j.optString("name")
        // The email the server returns wins over the typed one, and the typed one is used only
        // when the server sends none.
        val who = j.optString("email", email)
        // Gives "name (email)" when the server sends a name, otherwise just the email.
        prefs.signedInAs = if (name.isNotEmpty()) "$name ($who)" else who
        return Outcome.Ok
    }

    // ── New-account signup ───────────────────────────────────────────────────
    // Step 1: email a sign-up code.
    suspend fun signupCode(email: String): Outcome {
        // Maps statuses the same way as requestCode but saves nothing in prefs.
        val r = post("/signup-code", JSONObject().put("email", email), auth = false)
        return when {
            r.status == 0 -> Outcome.Failed("Cannot reach the server.")
            r.status == 429 -> Outcome.Failed("Too many requests. Wait a few minutes and try again.")
            r.status == 400 -> Outcome.Failed("Enter a valid email address.")
            !r.ok -> Outcome.Failed("The code could not be sent. Try again in a moment.")
            else -> Outcome.Ok
        }
    }

    // Step 2: exchange the code for a sign-up ticket. (ticket, "") on success,
    // (null, message) otherwise.
    suspend fun signupVerify(email: String, code: String): Pair<String?, String> {
        val r = post(
            "/signup-verify",
            JSONObject().put("email", email).put("code", code),
            auth = false,
        )
        // Only 0, 401 and 429 get their own message. Other statuses such as 400 fall to the
        // generic message, as does a 2xx with no ticket.
        return when {
            r.status == 0 -> null to "Cannot reach the server."
            r.status == 401 -> null to "Invalid token. Check the code and try again, or go back to get a new code."
            r.status == 429 -> null to "Too many tries. Wait a few minutes."
            else -> {
                val ticket = r.json()?.optString("ticket").orEmpty()
                if (r.ok && ticket.isNotEmpty()) ticket to "" else null to "The code could not be checked. Try again in a moment."
            }
        }
    }

    // Step 3: create the account with the ticket and the public key.
    suspend fun signup(
        first: String,
        last: String,
        email: String,
        phone: String,
        publicKey: String,
        ticket: String,
    ): SignUpResult {
        val r = post(
            "/signup",
            JSONObject()
                .put("first", first)
                .put("last", last)
                .put("email", email)
                .put("phone", phone)
                .put("public_key", publicKey)
                .put("ticket", ticket),
            auth = false,
        )
        // A 403 is kept apart from other failures as TicketExpired, so the caller can tell an
        // expired ticket from a bad field.
        return when {
            r.status == 0 -> SignUpResult.Failed("Cannot reach the server.")
            r.status == 403 -> SignUpResult.TicketExpired
            r.status == 429 -> SignUpResult.Failed("Too many requests. Wait a few minutes and try again.")
            r.status == 400 -> SignUpResult.Failed(
                "Check the fields: a valid email, and a phone number (optional) with the country code, e.g. +1 312 555 0100.",
            )
            !r.ok -> SignUpResult.Failed("The sign-up could not be sent. Try again in a moment.")
            else -> SignUpResult.Created(exists = r.json()?.optString("exists").orEmpty())
        }
    }

    sealed class SignUpResult {
        /**
         * exists holds the server's "exists" text, or is empty when the reply has none or cannot
         * be parsed.
         */
        data class Created(val exists: String = "") : SignUpResult()
        object TicketExpired : SignUpResult()
        data class Failed(val message: String) : SignUpResult()
    }

    // ── Credit ───────────────────────────────────────────────────────────────

    // Result of /credit; [credit] returns null on failure.
    data class Credit(
        val balanceMicro: Long, val lowMicro: Long,
        val required: Boolean,
    )

    /**
     * Sent with auth, with an empty body. Missing fields fall back to 0 balance, a low mark of
     * 2,000,000 micro, and required false.
     */
    suspend fun credit(): Credit? {
        val r = post("/credit")
        val j = r.json()
        return if (r.ok && j != null) {
            Credit(
                j.optLong("balance_micro"),
                j.optLong("low_micro", 2_000_000L),
                j.optBoolean("required", false),
            )
        } else null
    }
    // ── Meeting note-taker jobs ──────────────────────────────────────────────

    data class Job(
        val id: String, val platform: String, val mode: String, val state: String,
        val detail: String, val meeting: String, val position: Int,
    ) {
        // The job has not reached a final state yet.
        val open get() = state in setOf("QUEUED", "CLAIMED", "JOINING", "WAITING", "IN_CALL", "FINISHING")
    }

    /**
     * error is empty on success and holds a user-facing reason on failure.
     */
    data class JobsAnswer(
        val enabled: Boolean, val platforms: Set<String>,
        val jobs: List<Job>, val error: String,
    )

    /** On failure the answer is empty and [JobsAnswer.error] says why. */
    suspend fun botJobs(): JobsAnswer {
        /**
         * On failure enabled is false and platforms and jobs are empty, so callers can show error
         * without further checks.
         */
        val r = post("/bot-jobs")
        val j = r.json()
        if (!r.ok || j == null) {
            return JobsAnswer(
                false, emptySet(), emptyList(),
                if (r.status == 0) "Cannot reach the server." else "Could not check the note taker (${r.status}).",
            )
        }
        val arr = j.optJSONArray("jobs")
        /**
         * When "jobs" is missing the range is empty, so arr!! runs only when the array exists.
         * Missing fields in a job become "" or 0.
         */
        val jobs = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            Job(
                id = o.optString("id"), platform = o.optString("platform"),
                mode = o.optString("mode"), state = o.optString("state"),
                detail = o.optString("detail"), meeting = o.optString("meeting"),
                position = o.optInt("position"),
            )
        }
        val pa = j.optJSONArray("platforms")
        /**
         * A missing "platforms" key means {"teams"}, while an empty array gives an empty set.
         */
        val platforms = if (pa != null) (0 until pa.length()).map { pa.getString(it) }.toSet()
                        else setOf("teams")
        return JobsAnswer(
            enabled = j.optBoolean("enabled"), platforms = platforms,
            jobs = jobs, error = "",
        )
    }

    /** Returns null on success, or the user-facing reason things were refused. */
    suspend fun botSend(link: String, mode: String, platform: String): String? {
        // Any 2xx counts as success. On failure the server's own error text is preferred over the
        // local messages.
        val r = post("/bot-send", JSONObject().put("link", link).put("mode", mode).put("platform", platform))
        if (r.ok) return null
        val reason = r.json()?.optString("error").orEmpty()
        return if (reason.isNotEmpty()) reason
               else if (r.status == 0) "No connection. Please try again."
               else "The note taker could not be sent. Please try again."
    }

    /**
     * A 401 here still signs out through send, even though nothing else of the reply is used.
     */
    suspend fun botCancel(id: String) {
        // The reply is ignored.
        post("/bot-cancel", JSONObject().put("id", id))
    }

}
