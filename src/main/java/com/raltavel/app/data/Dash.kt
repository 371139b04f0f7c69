package com.raltavel.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Response
import org.json.JSONObject

/**
 * The signed-in company portal, reached through one relay endpoint.
 *
 * The app sends `{n,m,q,b}` (endpoint name, method, query, optional JSON body) to `/dash`
 * and the server dispatches it to the named portal endpoint.
 *
 * Two ways out of an endpoint:
 *  - [call]/[callSlow] buffer a small JSON reply;
 *  - [open] hands the raw response to the caller, for large replies.
 *
 * Owner accounts get 403 `owner_uses_browser`; [state] turns that into `OwnerUsesBrowser`.
 */
class Dash(private val api: Api) {

    data class Principal(
        val email: String, val role: String, val firstName: String, val lastName: String,
        val phone: String, val ccEmail: String, val hasKey: Boolean,
    ) {
        val owner get() = role == "owner"
    }

    sealed class State {
        object Loading : State()
        object OwnerUsesBrowser : State()
        data class Failed(val message: String) : State()
        data class Ready(val who: Principal) : State()
    }

    val state: MutableStateFlow<State> = MutableStateFlow(State.Loading)

    suspend fun load() {
        // Observers see Loading while the request is in flight, including on a reload from Ready.
        state.value = State.Loading
        val reply = api.post("/dash", body("me", "GET", "", null))
        val j = reply.json()
        // Branch order matters: status 0 means no response, and the owner 403 must be tested
        // before the generic failure, since a 403 is also not ok.
        state.value = when {
            reply.status == 0 -> State.Failed("Cannot reach the server. Check your connection and try again.")
            reply.status == 404 || reply.status == 400 -> State.Failed("The dashboard is not available in the app yet. Please try again later, or use the web dashboard.")
            reply.status == 403 && j?.optString("error") == "owner_uses_browser" -> State.OwnerUsesBrowser
            // Past this branch the reply is ok and j is non-null, so the later branches read it
            // directly.
            !reply.ok || j == null -> State.Failed("The dashboard could not be opened (${reply.status}). Try again in a moment.")
            // Defensive: if role is owner but not flagged owner_uses_browser somehow.
            j.optString("role") == "owner" -> State.OwnerUsesBrowser
            else -> State.Ready(
                Principal(
                    j.optString("email"), j.optString("role"), j.optString("firstName"),
                    j.optString("lastName"), j.optString("phone"), j.optString("ccEmail"), j.optBoolean("hasKey"),
                )
            )
        }
    }

    /** Update the CC address in the current [State.Ready], if any. */
    fun setCc(ccEmail: String) {
        (state.value as? State.Ready)?.let { state.value = State.Ready(it.who.copy(ccEmail = ccEmail)) }
    }

    fun reset() { state.value = State.Loading }

    // --- relay plumbing -------------------------------------------------------------------

    private fun body(n: String, m: String, q: String, b: String?): JSONObject =
        JSONObject().put("n", n).put("m", m).put("q", q)
            .also { if (b != null) it.put("b", JSONObject(b)) }

    /** Splits a full `/api/inote/v1/...` path into the endpoint name and its query: the
     *  name ends at the first `?`, the rest is the query. Any other path, or one
     *  containing `..`, gives null. */
    private fun split(path: String): Pair<String, String>? {
        if (path.startsWith("/api/inote/v1/") && !path.contains("..")) {
            // For example, "/api/inote/v1/users?page=2&a=1" gives ("users", "page=2&a=1"); only
            // the first ? splits.
            val r = path.substring("/api/inote/v1/".length); val o = r.indexOf('?')
            if (o < 0) return r to ""
            return r.substring(0, o) to r.substring(o + 1)
        }
        return null
    }

    /** Hit one named portal endpoint, buffering the (small) reply. */
    suspend fun call(method: String, path: String, json: String? = null): Api.Reply {
        // A rejected path never reaches the network; the caller gets a local 400 with an empty
        // body.
        val (name, q) = split(path) ?: return Api.Reply(400, "")
        return api.post("/dash", body(name, method, q, json))
    }

    /** Like [call], but sent with [Api.postSlow]. */
    suspend fun callSlow(method: String, path: String, json: String? = null): Api.Reply {
        // Same rejection as call: a local 400, nothing sent.
        val (name, q) = split(path) ?: return Api.Reply(400, "")
        return api.postSlow("/dash", body(name, method, q, json))
    }

    suspend fun <T> open(method: String, path: String, json: String? = null, use: (Response) -> T): T? {
        // A rejected path returns null without sending anything, and use is never called.
        val (name, q) = split(path) ?: return null
        return api.postStream("/dash", body(name, method, q, json), use)
    }

}
