package com.raltavel.app

import android.app.Application
import com.raltavel.app.data.AndroidKeyKeeper
import com.raltavel.app.data.Api
import com.raltavel.app.data.Dash
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.DevCrypto
import com.raltavel.app.data.Prefs
import com.raltavel.app.data.Vault
import com.raltavel.app.record.MeetingRecorder
import com.raltavel.app.ui.PlayTemp
import kotlinx.coroutines.flow.MutableStateFlow

/** Composition root — holds the app-wide singletons. */
class AppGraph(private val application: Application) {

    /**
     * Declared first because property initializers run in order and signedIn and api below both
     * read prefs.
     */
    val prefs = Prefs(application)

    /** Reactive auth state. True when a session token is stored; cleared by [signOut]
     *  and by the [Api] session-lost callback. */
    val signedIn = MutableStateFlow(prefs.token.isNotEmpty())

    /**
     * Session loss only flips signedIn; unlike signOut, it does not lock the vault or reset dash.
     */
    val api: Api = Api(prefs) { signedIn.value = false }
    val recorder: MeetingRecorder = MeetingRecorder(api, application)
    val dash: Dash = Dash(api)
    val dashApi: DashApi = DashApi(dash)
    val vault: Vault = Vault(AndroidKeyKeeper(application))

    /** A private key held in memory for a pending verification, together with its account email. */
    val pendingKey = MutableStateFlow<PendingKey?>(null)

    /** Input held by [pendingKey]. */
    class PendingKey(val email: String, val privateKey: String)

    /**
     * Runs after every property above, so vault, prefs and recorder already exist.
     */
    init {
        // If a token survives a process death, restore the kept E2EE key for the signed-in account.
        if (signedIn.value) vault.restore(prefs.signedInAs.ifEmpty { prefs.lastEmail })

        // Give the recorder this device's encryption public key (PEM): the stored one, or
        // one derived from the kept private key and then stored in prefs.
        recorder.localPublicKey = {
            // Read on every call, so the key follows the current lastEmail rather than the one at
            // construction. Yields null when neither a stored nor a kept key exists.
            val email = prefs.lastEmail
            prefs.publicKey(email) ?: vault.keptKey(email)?.let { DevCrypto.publicOf(it) }
                ?.also { prefs.savePublicKey(email, it) }
        }
        recorder.rememberPublicKey = { prefs.savePublicKey(prefs.lastEmail, it) }
    }

    /** Sign out: drop the session, lock the vault, clear cached dash. */
    fun signOut() {
        prefs.signOut()
        signedIn.value = false
        // Locking the vault makes the unlocked collector in InoteApplication wipe playback temp
        // files.
        vault.lock()
        dash.reset()
    }

    /**
     * Device-wipe reset: forget the kept key, erase local recordings and playback temp
     * files, erase all prefs, then sign out.
     */
    fun eraseLocalData() {
        vault.forgetKept()
        recorder.eraseLocal()
        PlayTemp.clear(application)
        prefs.eraseAll()
        // Runs last, so the sign-in flag and vault lock change after all local data is gone.
        signOut()
    }
}
