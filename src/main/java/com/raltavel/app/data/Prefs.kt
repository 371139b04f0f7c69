package com.raltavel.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Saves the session token and related settings in the app's private
 * preferences, along with any public keys of remote ends that were saved.
 */
class Prefs(context: Context) {

    /**
     * Every value below lives in one private preferences file, and apply() writes it to disk in
     * the background.
     */
    private val sp = context.getSharedPreferences("inote", Context.MODE_PRIVATE)

    /**
     * A missing token reads as an empty string, never null.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(value) = sp.edit().putString("token", value).apply()

    /** When the token was obtained. */
    var tokenAtMs: Long
        get() = sp.getLong("token_at", 0L)
        set(value) = sp.edit().putLong("token_at", value).apply()

    /** When the token stops signing. 0 when not set. */
    var tokenExpiresAtMs: Long
        get() = sp.getLong("token_exp", 0L)
        set(value) = sp.edit().putLong("token_exp", value).apply()

    /** The address this token signs in. */
    var signedInAs: String
        get() = sp.getString("signed_in_as", "") ?: ""
        set(value) = sp.edit().putString("signed_in_as", value).apply()

    /** The address that signed in last on this device. */
    var lastEmail: String
        get() = sp.getString("last_email", "") ?: ""
        set(value) = sp.edit().putString("last_email", value).apply()

    /** The saved public key for a remote end's address, if one was saved. */
    fun publicKey(email: String): String? =
        sp.getString("pub_" + email.trim().lowercase(), null)

    /** Save a remote end's public key. */
    fun savePublicKey(email: String, armored: String) {
        sp.edit().putString("pub_" + email.trim().lowercase(), armored.trim()).apply()
    }

    /** Forget a remote end's saved public key. */
    fun clearPublicKey(email: String) {
        sp.edit().remove("pub_" + email.trim().lowercase()).apply()
    }

    /** Forget the session token and the signed-in address. */
    fun signOut() {
        // lastEmail, the token times and saved public keys survive sign-out.
        sp.edit().remove("token").remove("signed_in_as").apply()
    }

    /** Forget everything stored here. */
    fun eraseAll() {
        // This also drops lastEmail and every saved public key.
        sp.edit().clear().apply()
    }
}
